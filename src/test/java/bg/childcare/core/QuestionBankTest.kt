/*
 * Robolectric tests of the question bank: the bundled catalog's coverage, QuestionDeckStore's
 * subject alternation across sessions, AssetQuestionLoader's validation of review metadata, and
 * QuestionDeck's drawing across cycle boundaries. The file also defines the internal settings and
 * question builders used by the other core tests.
 */
package bg.childcare.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class QuestionBankTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun bundledBankServesEveryGradeAndSubjectFromTheFirstWeek() {
        val repository = QuestionRepository(QuestionCatalog.runtime(app.assets))
        // Covers 6 grades times 2 subjects, 12 pools in all.
        for (grade in 1..6) for (subject in listOf("math", "bulgarian_language_literature")) {
            val pool = repository.allFor(settings(grade, listOf(subject)))
            assertTrue("$grade $subject", pool.size >= 3 && QuestionPoolPolicy.isUsable(pool, grade))
            // With default settings, every served item is from term 1, week 1.
            assertTrue(pool.all { it.subject == subject && it.term == 1 && it.teachingWeek == 1 })
        }
        // A practice slot brings a week-1 item back in term 2.
        val review = repository.allFor(settings(3, listOf("math")).copy(term = 2, teachingWeeks = setOf(20)))
        // Selecting term 2, week 20 also returns week-1 items through their practice slots.
        assertTrue(review.any { it.teachingWeek == 1 } && review.any { it.teachingWeek == 20 })
    }

    @Test
    fun deckStoreAlternatesSubjectsAndKeepsItsCycleAcrossSessions() {
        val first = QuestionDeckStore(app).next(1, math(4) + bulgarian(4), count = 3)
        val second = QuestionDeckStore(app).next(1, bulgarian(4) + math(4), count = 3)
        // An odd session flips the starting subject for the next one.
        assertEquals(listOf("math", "bulgarian_language_literature", "math"), first.map { it.subject })
        assertEquals(listOf("bulgarian_language_literature", "math", "bulgarian_language_literature"), second.map { it.subject })
        assertEquals(6, (first + second).map { it.id }.distinct().size)
    }

    @Test
    fun loaderRejectsMalformedReviewMetadataAndDropsUncheckedItems() {
        // Builds a one-item JSON array; extra is spliced in after the technicalValidation field.
        fun load(extra: String, term: String = "1", check: String = "math-checked-v1") = AssetQuestionLoader.parseJson(
            """[{"id":"x","grade":3,"term":$term,"teachingWeek":2,"prompt":"p","acceptedAnswers":["1"],"technicalValidation":"$check"$extra}]""",
        )
        fun failure(extra: String, term: String = "1") =
            assertThrows(IllegalArgumentException::class.java) { load(extra, term) }.message
        assertEquals("INVALID_REVIEW_METADATA_TYPE", failure(""","practiceSlots":{}"""))
        // Practice slots on an item whose term is null are refused.
        assertEquals("INVALID_REVIEW_PREREQUISITE", failure(""","practiceSlots":[]""", term = "null"))
        assertEquals("INVALID_INTRODUCTION_WEEK", failure(""","practiceSlots":[],"introductionWeek":33"""))
        assertEquals("INVALID_REVIEW_SLOT_TYPE", failure(""","practiceSlots":[{"term":"2","teachingWeek":20}]"""))
        // A slot at term 1, week 1 lies before the item's own term 1, week 2, so it is refused.
        assertEquals("INVALID_REVIEW_SLOT", failure(""","practiceSlots":[{"term":1,"teachingWeek":1}]"""))
        assertEquals("INVALID_REVIEW_SLOT", failure(""","practiceSlots":[{"term":2,"teachingWeek":33}]"""))
        // Two identical slots collapse into one.
        assertEquals(
            listOf(QuestionPracticeSlot(2, 20)),
            load(""","practiceSlots":[{"term":2,"teachingWeek":20},{"term":2,"teachingWeek":20}]""").single().practiceSlots,
        )
        // An unknown technicalValidation value drops the item instead of failing the load.
        assertEquals(emptyList<Question>(), load("", check = "unchecked"))
        // An item without an accepted answer is dropped; the rest of the load stands.
        val items = """[{"id":"a","grade":3,"prompt":"p","acceptedAnswers":["1"],"technicalValidation":"math-checked-v1"},
            {"id":"b","grade":3,"prompt":"p","acceptedAnswers":[],"technicalValidation":"math-checked-v1"}]"""
        assertEquals(listOf("a"), AssetQuestionLoader.parseJson(items).map { it.id })
    }

    @Test
    fun deckReshufflesWithoutRepeatingAcrossTheCycleBoundary() {
        // A finished cycle whose last draw was "c"; over 20 seeds, the first draw of the
        // reshuffled cycle is never "c".
        val ended = QuestionDeckState(listOf("a", "b", "c"), cursor = 3, lastDrawnId = "c")
        repeat(20) { seed -> assertNotEquals("c", QuestionDeck.draw(ended, 1, Random(seed.toLong())).ids.single()) }
        // Items drawn before the boundary go to the end of the new cycle.
        val spanning = QuestionDeck.draw(QuestionDeckState(listOf("a", "b", "c"), cursor = 2), 3, Random(1))
        assertEquals(setOf("a", "b", "c"), spanning.ids.toSet())
        assertEquals("c", spanning.next.ids.last())
        // With every item kinded, draws follow the calculation/unknown/logic/word pattern.
        val kinds = mapOf("c1" to "calculation", "c2" to "calculation", "u" to "unknown", "l" to "logic", "w" to "word")
        val drawn = QuestionDeck.draw(QuestionDeck.new(kinds.keys.toList(), Random(3)), 5, Random(3), kinds::getValue)
        assertEquals(listOf("calculation", "calculation", "unknown", "logic", "word"), drawn.ids.map(kinds::getValue))
        assertThrows(IllegalArgumentException::class.java) { QuestionDeck.new(listOf("a", "a")) }
        // Seven math items and two Bulgarian items with a requested size of 5 give a session of 4.
        assertEquals(4, QuestionDeck.sessionSize(math(7) + bulgarian(2), 5))
    }

    private fun math(count: Int) = (1..count).map { question("m$it", "math") }
    private fun bulgarian(count: Int) = (1..count).map { question("b$it", "bulgarian_language_literature") }
}

/**
 * Default selection for tests: whole device, immediate, 5, and three contacts, with every other
 * field left at its default.
 */
internal fun settings(grade: Int, subjects: List<String>) =
    ParentSettings(grade, subjects, "whole_device", "immediate", 5, listOf("mother", "father", "112"))

/**
 * correctAnswer is the first answer, so an empty vararg throws; every item is approved, grade 1,
 * term 1 week 1, and not technically checked.
 */
internal fun question(id: String, subject: String = "math", prompt: String = "Задача $id", vararg answers: String = arrayOf("1")) =
    Question(
        id = id, grade = 1, prompt = prompt, correctAnswer = answers.first(), approved = true, answerType = "number",
        optionTexts = emptyList(), topic = "", explanation = "", hints = emptyList(), acceptedAnswers = answers.toList(),
        technicallyChecked = false, subject = subject, term = 1, teachingWeek = 1, spokenPrompt = null,
        practiceSlots = emptyList(), mentalTaskType = "",
    )
