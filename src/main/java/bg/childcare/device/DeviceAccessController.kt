package bg.childcare.device

/** The outcome of a request to open the phone to the child. */
object DeviceAccessController {
    enum class Result { GRANTED, LOCKED, UNAVAILABLE }
}
