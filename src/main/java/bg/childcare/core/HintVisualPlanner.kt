/*
 * Chooses a picture hint for grade 1 math questions by matching the lowercased prompt against
 * three Bulgarian sentence patterns: a clock, an apple addition and a bare addition or
 * subtraction. A visual is returned only when the prompt's arithmetic equals one of the question's
 * accepted answers through AnswerMatcher, so a prompt that disagrees with its answer gets no
 * picture.
 */
package bg.childcare.core

import java.util.Locale

object HintVisualPlanner {
    fun forQuestion(question: Question): HintVisual? {
        if (question.grade != 1 || question.subject != "math") return null
        val prompt = question.prompt.lowercase(Locale.ROOT)
        val clock = Regex("сега е (\\d{1,2}) часа\\. колко ще е часът след 1 час\\?").matchEntire(prompt)
        if (clock != null) {
            val hour = clock.groupValues[1].toInt()
            // hour % 12 + 1 wraps 12 to 1, so "12" expects answer 1 and "5" expects 6.
            if (hour !in 1..12 || !hasExpectedAnswer(question, hour % 12 + 1)) {
                return null
            }
            return HintVisual(HintVisualKind.CLOCK, 0, 0, 0, hour)
        }

        val apples = Regex("имаш (\\d{1,2}) ябълки и получаваш още (\\d{1,2})\\. колко са общо\\?").matchEntire(prompt)
        if (apples != null) {
            val first = apples.groupValues[1].toInt()
            val second = apples.groupValues[2].toInt()
            // Sums above 20 get no apple picture.
            if (first + second > 20 || !hasExpectedAnswer(question, first + second)) return null
            return HintVisual(HintVisualKind.APPLES, first, second)
        }

        // The operator group accepts plus, a Unicode minus or a hyphen; anything other than plus
        // is handled as subtraction below.
        val carrots = Regex("колко е (\\d{1,2})\\s*([+−-])\\s*(\\d{1,2})\\?").matchEntire(prompt) ?: return null
        val minuend = carrots.groupValues[1].toInt()
        val subtrahend = carrots.groupValues[3].toInt()
        if (minuend !in 0..20 || subtrahend !in 0..20) return null
        if (carrots.groupValues[2] == "+" &&
            minuend + subtrahend <= 20 &&
            hasExpectedAnswer(question, minuend + subtrahend)
        ) {
            return HintVisual(HintVisualKind.APPLES, minuend, subtrahend)
        }
        // Subtraction shows the minuend as carrots with the subtrahend taken away, only when the
        // result is not negative; "9 − 4" needs an accepted answer of 5.
        return if (
            carrots.groupValues[2] != "+" &&
            subtrahend <= minuend &&
            hasExpectedAnswer(question, minuend - subtrahend)
        ) {
            HintVisual(HintVisualKind.CARROTS, minuend, 0, subtrahend)
        } else {
            null
        }
    }

    private fun hasExpectedAnswer(question: Question, expected: Int): Boolean =
        question.acceptedAnswers.any { candidate -> AnswerMatcher.matches(candidate, expected.toString()) }
}
