/*
 * Selects reviewed questions from a fixed list by grade, subject, term and teaching week.
 * Selections start from ReviewedQuestionSource.eligible, filter, then keep only the first question
 * for each prompt. Settings-based selection either delegates to the cumulative grade, subject,
 * term and week query or matches questions against their practice slots. forGrade and after turn
 * the per-grade pool into a fixed-size window that wraps around its end.
 */
package bg.childcare.core

class QuestionRepository(private val questions: List<Question>) {

    fun allFor(settings: ParentSettings): List<Question> {
        if (settings.legacyCumulativeSelection) {
            return allFor(
                settings.grade,
                settings.subjects,
                settings.term,
                settings.teachingWeek,
            )
        }
        // With neither the term filter nor a non-empty week filter active, nothing would narrow
        // the pool, so no questions are returned.
        if (!settings.termFilterEnabled && (!settings.weekFilterEnabled || settings.teachingWeeks.isEmpty())) {
            return emptyList()
        }
        return ReviewedQuestionSource.eligible(questions)
            .filter { question ->
                question.grade == settings.grade &&
                    question.subject in settings.subjects &&
                    scheduledFor(question, settings)
            }
            .distinctBy { it.prompt }
    }

    private fun scheduledFor(question: Question, settings: ParentSettings): Boolean {
        // The question's own term and week, when both are set, count as one more slot beside its
        // practiceSlots; any slot matching the enabled filters qualifies it.
        val legacySlot = if (question.term != null && question.teachingWeek != null) {
            listOf(QuestionPracticeSlot(question.term, question.teachingWeek))
        } else {
            emptyList()
        }
        return (legacySlot + question.practiceSlots).any { slot ->
            (!settings.termFilterEnabled || slot.term == settings.term) &&
                (!settings.weekFilterEnabled || slot.teachingWeek in settings.teachingWeeks)
        }
    }

    fun allForGrade(grade: Int): List<Question> =
        ReviewedQuestionSource.eligible(questions)
            .filter { it.grade == grade }
            .distinctBy { it.prompt }

    fun allFor(
        grade: Int,
        subjects: List<String>,
        term: Int,
        teachingWeek: Int = CurriculumWeekPolicy.range(grade, subjects, term).first,
    ): List<Question> {
        // The normalized week is the upper bound, so every earlier week within the subject's range
        // also qualifies.
        val maximumUnlockedWeek = CurriculumWeekPolicy.normalize(grade, subjects, term, teachingWeek)
        return ReviewedQuestionSource.eligible(questions)
            .filter { question ->
                question.grade == grade && question.subject in subjects &&
                    (question.term == null || question.term == term ||
                        (grade >= 3 || (grade == 1 && question.subject == "bulgarian_language_literature")) && term == 2 &&
                        question.term == 1)
            }
            .filter { question ->
                val questionTerm = question.term
                val teachingWeek = question.teachingWeek
                questionTerm != null && teachingWeek != null &&
                    teachingWeek in CurriculumWeekPolicy.range(question.grade, listOf(question.subject), questionTerm) &&
                    teachingWeek <= maximumUnlockedWeek
            }
            .distinctBy { it.prompt }
    }

    fun forGrade(grade: Int, count: Int = 5, offset: Int = 0): List<Question> {
        require(grade in 1..6) { "Grade must be between 1 and 6" }
        require(count in 1..5) { "Invalid question count" }
        val pool = allForGrade(grade)
        require(pool.size >= count) { "Not enough reviewed questions for grade $grade" }
        // floorMod wraps the window: with 7 questions, offset 5 and count 5 the indices are 5, 6,
        // 0, 1, 2.
        return List(count) { index -> pool[Math.floorMod(index + offset, pool.size)] }
    }

    fun after(grade: Int, lastId: String): List<Question> {
        val pool = allForGrade(grade)
        // An unknown lastId gives -1 + 1 = 0, restarting from the pool's first question.
        val start = pool.indexOfFirst { it.id == lastId } + 1
        return forGrade(grade, offset = start)
    }
}
