package bg.childcare.billing.cloud

/** The failure every cloud call throws: an upper-case code and, for a server answer, its HTTP status. */
class CloudFailure(val code: String, val httpStatus: Int? = null) : Exception(code)
