package bg.childcare.core

import java.util.Locale

object AnswerMatcher {
    /**
     * A typed answer matches when both read the same after trimming, lowercasing, collapsing
     * spaces, dropping a trailing period and reading a decimal comma as a point. An empty answer
     * never matches.
     */
    fun matches(accepted: String, given: String): Boolean {
        val expected = normalize(accepted)
        return expected.isNotEmpty() && expected == normalize(given)
    }

    private fun normalize(answer: String): String =
        answer.trim()
            .replace(Regex("\\s+"), " ")
            .lowercase(Locale.ROOT)
            .removeSuffix(".")
            .trimEnd()
            .replace(Regex("(?<=\\d),(?=\\d)"), ".")
}
