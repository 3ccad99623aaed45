/*
 * Works out which teaching weeks a saved selection covers, from the term's start (or week 1 for
 * some second terms) up to the normalized week, and whether term 2 stays selectable.
 */
package bg.childcare.core

object CurriculumSelectionMigration {
    fun weeks(grade: Int, subjects: List<String>, term: Int, week: Int): Set<Int> {
        val first = if (term == 2 && (grade >= 3 || grade == 1 && subjects.contains("bulgarian_language_literature"))) {
            1
        } else {
            CurriculumWeekPolicy.range(grade, subjects, term).first
        }
        return (first..CurriculumWeekPolicy.normalize(grade, subjects, term, week)).toSet()
    }

    fun termEnabled(grade: Int, subjects: List<String>, term: Int): Boolean =
        term != 2 || grade < 3 && !(grade == 1 && subjects.contains("bulgarian_language_literature"))
}
