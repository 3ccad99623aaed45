package bg.childcare.billing.cloud

/** A lease response kept across process restarts, with the clock readings taken when it was asked for. */
data class SavedLease(val response: String, val challengeId: String, val started: Long, val wall: Long, val boot: String)
