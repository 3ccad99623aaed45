package bg.childcare.device

import bg.childcare.core.Session

object LearningAccessPolicy {
    /** The correct answers the session needs: every wrong answer asks for `extra` more. */
    fun needed(session: Session, required: Int, extra: Int): Int = required + extra * session.wrongAnswers

    fun completed(session: Session, required: Int, extra: Int): Boolean =
        session.correctAnswers >= needed(session, required, extra)

    /** A session earns one grant only. */
    fun mayIssue(sessionId: String, lastGrantedSessionId: String?): Boolean = sessionId != lastGrantedSessionId
}
