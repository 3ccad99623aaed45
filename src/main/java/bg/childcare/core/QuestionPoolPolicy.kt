/*
 * Checks whether a question list can form a practice pool for one grade, and holds the reason code
 * and parent-facing text used when it cannot.
 */
package bg.childcare.core

object QuestionPoolPolicy {
    const val UNAVAILABLE_REASON = "INSUFFICIENT_QUESTION_POOL"

    const val PARENT_EXPLANATION =
        "За избраните настройки са нужни поне две различни допустими задачи. " +
            "Променете срока или учебните седмици."

    fun isUsable(questions: List<Question>, grade: Int): Boolean {
        if (questions.any { it.grade != grade || it.id.isBlank() || it.prompt.isBlank() }) return false
        if (ReviewedQuestionSource.eligible(questions).size != questions.size) return false
        val eligible = questions.distinctBy { it.id }
        if (eligible.size != questions.size) return false
        // Prompts " a" and "a" count once after trimming, so a pool of only those two questions
        // fails.
        return eligible.distinctBy { it.prompt.trim() }.size >= 2
    }
}
