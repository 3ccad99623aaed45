package bg.childcare.device

import bg.childcare.core.Session

object LearningAccessPolicy {
    /** Every wrong answer asks for `extra` more correct ones. */
    fun completed(session: Session, required: Int, extra: Int): Boolean =
        session.correctAnswers >= required + extra * session.wrongAnswers

    /** A session earns one grant only. */
    fun mayIssue(sessionId: String, lastGrantedSessionId: String?): Boolean = sessionId != lastGrantedSessionId
}
