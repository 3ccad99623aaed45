package bg.childcare.core

/** A shuffled cycle of question ids; ids before [cursor] have been drawn in this cycle. */
data class QuestionDeckState(
    val ids: List<String>,
    val cursor: Int = 0,
    val lastDrawnId: String? = null,
    val lastDrawnTopic: String? = null,
)

/** The ids one draw returned and the deck state to keep for the next draw. */
data class QuestionDeckDraw(val ids: List<String>, val next: QuestionDeckState)
