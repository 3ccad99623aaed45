package bg.childcare.billing.cloud

import org.json.JSONObject

/** A lease whose signature and binding checked out; expiresAt is on the MonotonicClock. */
data class VerifiedJwt(val claims: JSONObject, val expiresAt: Long)
