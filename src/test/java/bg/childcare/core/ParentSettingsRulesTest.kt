/*
 * Plain JUnit tests of pure core rules: ParentSettingsValidator's messages, GoodNightSchedule's
 * night windows, phone-number and week checks, answer matching with picture hints, choice ordering
 * per session, and the filtering of reviewed questions. The settings and question builders are the
 * internal top-level helpers defined in QuestionBankTest.kt.
 */
package bg.childcare.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

class ParentSettingsRulesTest {
    private val base = settings(3, listOf("math"))

    /**
     * Returns the validation failure's message, or null when validate passes; runCatching catches
     * any exception that validate throws.
     */
    private fun message(settings: ParentSettings) =
        runCatching { ParentSettingsValidator.validate(settings) }.exceptionOrNull()?.message

    @Test
    fun goodNightAcceptsExactlyTwoToFourHoursInsideTheNight() {
        val accepted = mutableSetOf<Pair<Int, Int>>()
        // Tries all 576 start/end pairs; every rejected pair must give the same message, "choose
        // 2, 3 or 4 hours within 21:00–01:00".
        for (start in 0..23) for (end in 0..23) {
            val failure = message(base.copy(goodNightEnabled = true, goodNightStartHour = start, goodNightEndHour = end))
            if (failure == null) accepted += start to end
            else assertEquals("Лека нощ: изберете 2, 3 или 4 часа в рамките 21:00–01:00.", failure)
        }
        // Windows that cross midnight count across it: 22 to 1 is 3 hours, while 23 to 0 (1 hour)
        // and 20 to 22 (outside the night) are refused.
        assertEquals(setOf(21 to 23, 21 to 0, 21 to 1, 22 to 0, 22 to 1, 23 to 1), accepted)
    }

    @Test
    fun goodNightReportsTheActiveWindowAndItsEnd() {
        val schedule = GoodNightSchedule(enabled = true, startHour = 22, endHour = 1)
        // A fixed zone keeps the results independent of the machine's time zone.
        fun at(day: Int, hour: Int, minute: Int = 0) = ZonedDateTime.of(2025, 3, day, hour, minute, 0, 0, ZoneId.of("Europe/Sofia"))
        val evening = schedule.window(at(10, 23, 30))!!
        assertEquals("01:00", evening.endLabel)
        // The same night keeps its id after midnight; the window closes at its end.
        assertEquals(evening.id, schedule.window(at(11, 0, 59))!!.id)
        // At exactly 01:00 the window is closed, so its end is exclusive; 21:59 is before the
        // 22:00 start.
        assertNull(schedule.window(at(11, 1)))
        assertNull(schedule.window(at(10, 21, 59)))
        // At noon the next day, the most recent window is still the night before.
        assertEquals(evening.id, schedule.mostRecentWindow(at(11, 12))!!.id)
        // Inside the window the next transition is its 01:00 end; at 01:00 it is 22:00 that same
        // day.
        assertEquals(at(11, 1).toInstant().toEpochMilli(), schedule.nextTransitionMillis(at(10, 23, 30)))
        assertEquals(at(11, 22).toInstant().toEpochMilli(), schedule.nextTransitionMillis(at(11, 1)))
        val off = schedule.copy(enabled = false)
        // The elvis chain is null only if all three calls return null when the schedule is
        // disabled.
        assertNull(off.mostRecentWindow(at(10, 23)) ?: off.window(at(10, 23)) ?: off.nextTransitionMillis(at(10, 23)))
    }

    @Test
    fun validatorChecksPhoneNumbersAndWeekSelection() {
        fun phone(number: String) = message(base.copy(emergencyPhoneNumbers = mapOf("mother" to number)))
        // Spaced groups after +359 and a local number with a leading zero pass.
        assertNull(phone("+359 888 123 456"))
        assertNull(phone("0888123456"))
        // Refused: too short, a double space, a leading space, a hyphen, sixteen digits after +,
        // and a doubled plus; the first assertEquals argument names the failing number.
        for (bad in listOf("12", "+359  888", " 0888", "0888-123", "+1234567890123456", "++359")) {
            assertEquals(bad, "INVALID_PHONE_NUMBER", phone(bad))
        }
        // The 112 contact cannot be given a phone number.
        assertEquals("INVALID_EMERGENCY_CONTACT", message(base.copy(emergencyPhoneNumbers = mapOf("112" to "112"))))
        // Week 20 does not fit the term in base ("The chosen weeks are not in the chosen term").
        assertEquals("Избраните седмици не попадат в избрания срок.", message(base.copy(teachingWeeks = setOf(20))))
        assertEquals(
            "Изберете учебен срок или поне една учебна седмица, за да продължите.",
            message(base.copy(termFilterEnabled = false, weekFilterEnabled = false)),
        )
        // Week 33 is refused as invalid ("Choose at least one valid teaching week").
        assertEquals("Изберете поне една валидна учебна седмица.", message(base.copy(teachingWeeks = setOf(33))))
    }

    @Test
    fun typedAnswersMatchTheirEquivalentsAndPictureHintsFollowThem() {
        // " 12. " still matches 7 + 5, so an apples hint is planned; the wrong answer 13 on the
        // next line gets no hint.
        assertEquals(HintVisual(HintVisualKind.APPLES, 7, 5), HintVisualPlanner.forQuestion(question("a", prompt = "Колко е 7 + 5?", answers = arrayOf(" 12. "))))
        assertNull(HintVisualPlanner.forQuestion(question("b", prompt = "Колко е 7 + 5?", answers = arrayOf("13"))))
        assertEquals(
            HintVisual(HintVisualKind.CLOCK, 0, 0, 0, 12),
            HintVisualPlanner.forQuestion(question("c", prompt = "Сега е 12 часа. Колко ще е часът след 1 час?", answers = arrayOf("1"))),
        )
        // The prompt uses the minus sign "−", and it still plans a carrots hint for 9 − 4.
        assertEquals(HintVisual(HintVisualKind.CARROTS, 9, 0, 4), HintVisualPlanner.forQuestion(question("d", prompt = "Колко е 9 − 4?", answers = arrayOf("5"))))
        // A comma and a point give the same decimal, and case, repeated spaces and a trailing
        // period are ignored.
        val same = listOf("2,5" to " 2.5 ", "Ран Босилек" to "ран   босилек.", "Мама чете книга." to "мама чете книга")
        same.forEach { (accepted, given) -> assertEquals(given, true, AnswerMatcher.matches(accepted, given)) }
        // No loose matching: 25 is not 2,5, an empty answer never matches (not even an empty one),
        // and part of a phrase fails.
        val different = listOf("3,9" to "3,8", "25" to "2,5", "5" to "", "" to "", "вятърът пее" to "вятър")
        different.forEach { (accepted, given) -> assertEquals(given, false, AnswerMatcher.matches(accepted, given)) }
    }

    @Test
    fun choiceOrderIsStablePerSessionAndVariesBetweenSessions() {
        val options = listOf("ананас", "мечка", "котка", "котка")
        val order = QuestionPresentation.choiceOptions(options, "b1-01", "session-1")
        assertEquals(order, QuestionPresentation.choiceOptions(options, "b1-01", "session-1"))
        // The duplicate "котка" survives the shuffle, since the sorted lists must be equal.
        assertEquals(options.sorted(), order.sorted())
        // Among 20 session ids, at least two orders must differ.
        val orders = (1..20).map { QuestionPresentation.choiceOptions(options, "b1-01", "session-$it") }.toSet()
        assertEquals(true, orders.size > 1)
    }

    @Test
    fun onlyReviewedUsableItemsReachASession() {
        // A choice item whose options do not include its answer "1".
        val brokenChoice = question("x").copy(answerType = "choice", optionTexts = listOf("2", "3"))
        val pool = listOf(question("a"), question("b"), brokenChoice, question("c").copy(approved = false))
        // eligible drops both the broken choice item and the unapproved one.
        assertEquals(listOf("a", "b"), ReviewedQuestionSource.eligible(pool).map { it.id })
        assertEquals(false, QuestionPoolPolicy.isUsable(pool, 1))
        assertEquals(emptyList<Question>(), QuestionCatalog.reviewedCandidates(QuestionCatalog.draft()))
        // technicallyChecked does not stand in for approval.
        assertEquals(listOf("a"), QuestionCatalog.reviewedCandidates(listOf(question("a"), question("c").copy(approved = false, technicallyChecked = true))).map { it.id })
    }
}
