/*
 * Prepares question text for display: choice options are reordered by a comparator built from the
 * session and question ids, and answer, term and fallback explanation sentences are built in
 * Bulgarian.
 */
package bg.childcare.core

object QuestionPresentation {
    fun choiceOptions(
        options: List<String>,
        questionId: String,
        sessionId: String,
    ): List<String> =
        options
            .mapIndexed { index, option -> IndexedValue(index, option) }
            .sortedWith(ChoiceOptionComparator(sessionId, questionId))
            .map { it.value }

    fun expectedAnswerSentence(answer: String): String {
        val trimmed = answer.trim()
        // Closing quotes and brackets are stripped before the check, so "Да!»" gets no period
        // while "5" becomes "5."; an empty answer also gets one.
        val endsWithPunctuation =
            trimmed.trimEnd('"', '\'', '»', '”', '’', ')', ']').lastOrNull()
                .let { it in listOf('.', '?', '!', '…') }
        return "Правилният отговор е $trimmed${if (endsWithPunctuation) "" else "."}"
    }

    fun termLabel(term: Int): String = when (term) {
        2 -> "2-ри срок"
        else -> "1-ви срок"
    }

    fun wrongAnswerExplanation(explanation: String?): String =
        explanation?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Всеки греши. Опитай отново спокойно."
}
