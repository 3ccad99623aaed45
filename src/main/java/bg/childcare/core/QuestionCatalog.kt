/*
 * Supplies quiz questions from three sources: a fixed in-code list, a JSON asset read at runtime,
 * and a filter that keeps approved entries from a list the caller passes in. The methods do not
 * call each other, so the caller picks one source. Nothing is cached or shared between calls.
 */
package bg.childcare.core

import android.content.res.AssetManager

object QuestionCatalog {
    /**
     * Builds a new list on each call, with five questions for each grade from 1 to 6. Each id
     * follows math-g<grade>-<nnn> and matches the grade field. Answers are strings, with decimals
     * written using a comma as in the text. For choice questions the answer is one of the choices,
     * for example 2/4 among 1/3, 2/4 and 3/4.
     */
    fun draft(): List<Question> = listOf(
        Question(id = "math-g1-001", grade = 1, text = "Колко е 3 + 4?", answer = "7", answerType = "number"),
        Question(id = "math-g1-002", grade = 1, text = "Колко е 9 - 2?", answer = "7"),
        Question(id = "math-g1-003", grade = 1, text = "Кое число е по-голямо: 5 или 2?", answer = "5", answerType = "choice", choices = listOf("5", "2")),
        Question(id = "math-g1-004", grade = 1, text = "Колко е 8 + 5?", answer = "13"),
        Question(id = "math-g1-005", grade = 1, text = "Колко е 15 - 6?", answer = "9"),
        Question(id = "math-g2-001", grade = 2, text = "Колко е 125 + 30?", answer = "155"),
        Question(id = "math-g2-002", grade = 2, text = "Колко е 300 - 75?", answer = "225"),
        Question(id = "math-g2-003", grade = 2, text = "Колко е 4 x 5?", answer = "20"),
        Question(id = "math-g2-004", grade = 2, text = "Колко е 18 : 3?", answer = "6"),
        Question(id = "math-g2-005", grade = 2, text = "Колко сантиметра има в 1 метър?", answer = "100"),
        Question(id = "math-g3-001", grade = 3, text = "Колко е 7 x 8?", answer = "56"),
        Question(id = "math-g3-002", grade = 3, text = "Колко е 9 x 6?", answer = "54"),
        Question(id = "math-g3-003", grade = 3, text = "Колко е 45 : 5?", answer = "9"),
        Question(id = "math-g3-004", grade = 3, text = "Колко е 36 + 27?", answer = "63"),
        Question(id = "math-g3-005", grade = 3, text = "Колко е 80 - 34?", answer = "46"),
        Question(id = "math-g4-001", grade = 4, text = "Коя дроб е равна на една половина?", answer = "2/4", answerType = "choice", choices = listOf("1/3", "2/4", "3/4")),
        Question(id = "math-g4-002", grade = 4, text = "Колко е 6 x 7 + 2?", answer = "44"),
        Question(id = "math-g4-003", grade = 4, text = "Квадрат със страна 5 cm има обиколка?", answer = "20"),
        Question(id = "math-g4-004", grade = 4, text = "Колко е 144 : 12?", answer = "12"),
        Question(id = "math-g4-005", grade = 4, text = "Колко е 1250 + 375?", answer = "1625"),
        Question(id = "math-g5-001", grade = 5, text = "Колко е 2,5 + 1,5?", answer = "4"),
        Question(id = "math-g5-002", grade = 5, text = "Колко е 1/2 + 1/4?", answer = "3/4", answerType = "choice", choices = listOf("1/2", "2/4", "3/4")),
        Question(id = "math-g5-003", grade = 5, text = "Колко е 10% от 50?", answer = "5"),
        Question(id = "math-g5-004", grade = 5, text = "Ако x + 7 = 12, колко е x?", answer = "5"),
        Question(id = "math-g5-005", grade = 5, text = "Колко е 4,2 - 1,7?", answer = "2,5"),
        Question(id = "math-g6-001", grade = 6, text = "Колко е 25% от 80?", answer = "20"),
        Question(id = "math-g6-002", grade = 6, text = "Ако 2x = 18, колко е x?", answer = "9"),
        Question(id = "math-g6-003", grade = 6, text = "Колко е -3 + 8?", answer = "5"),
        Question(id = "math-g6-004", grade = 6, text = "Ако 2 тетрадки струват 6 лв., колко струва 1?", answer = "3"),
        Question(id = "math-g6-005", grade = 6, text = "Колко е 50% от 36?", answer = "18")
    )

    /**
     * The asset name is fixed. Reading and parsing the file, including what happens when it is
     * missing, is left to AssetQuestionLoader.load.
     */
    fun runtime(assets: AssetManager): List<Question> = AssetQuestionLoader.load(assets, "questions.runtime.json")

    /**
     * Works only on the passed list, not on draft or the asset.
     * ReviewedQuestionSource.approvedOnly decides which questions count as approved.
     */
    fun reviewedCandidates(candidates: List<Question>): List<Question> = ReviewedQuestionSource.approvedOnly(candidates)
}
