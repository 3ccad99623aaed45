package bg.childcare.core

/**
 * A learning session, bound to the parent rule version and the grant epoch it was issued under,
 * with the answers given so far.
 */
data class Session(
    val sessionId: String,
    val grade: Int,
    val parentRuleVersion: String,
    val grantRevision: Long?,
    val correctAnswers: Int = 0,
    val wrongAnswers: Int = 0,
)
