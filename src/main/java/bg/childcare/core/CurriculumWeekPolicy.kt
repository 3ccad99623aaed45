/*
 * Sets each grade's school-year length and the term week ranges used to check and normalize week
 * choices.
 */
package bg.childcare.core

object CurriculumWeekPolicy {
    fun yearWeeks(grade: Int): Int {
        require(grade in 1..6) { "INVALID_GRADE" }
        return if (grade <= 3) 32 else 34
    }

    fun firstTermWeeks(grade: Int, subject: String): Int =
        if (grade == 5 && subject == "math") 17 else 18

    fun range(grade: Int, subjects: List<String>, term: Int): IntRange {
        require(term in 1..2) { "INVALID_TERM" }
        require(subjects.isNotEmpty()) { "INVALID_SUBJECTS" }
        val boundary = subjects.map { firstTermWeeks(grade, it) }
        return if (term == 1) {
            // With several subjects, term 1 runs to the latest boundary and term 2 starts after
            // the earliest, so the ranges can overlap; grade 5 math plus another subject gives
            // 1..18 and 18..34.
            1..boundary.max()
        } else {
            boundary.min() + 1..yearWeeks(grade)
        }
    }

    fun normalize(grade: Int, subjects: List<String>, term: Int, week: Int): Int {
        val range = range(grade, subjects, term)
        // A week outside the term falls back to the term's first week.
        return if (week in range) week else range.first
    }
}
