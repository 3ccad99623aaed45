package bg.childcare.core

/**
 * One task of the bank. AssetQuestionLoader fills every field; the short form used by
 * QuestionCatalog.draft makes an unreviewed math item whose only accepted answer is [correctAnswer].
 */
data class Question(
    val id: String,
    val grade: Int,
    val prompt: String,
    val correctAnswer: String,
    val approved: Boolean,
    val answerType: String,
    val optionTexts: List<String>,
    val topic: String,
    val explanation: String,
    val hints: List<String>,
    val acceptedAnswers: List<String>,
    val technicallyChecked: Boolean,
    val subject: String,
    val term: Int?,
    val teachingWeek: Int?,
    val spokenPrompt: String?,
    val practiceSlots: List<QuestionPracticeSlot>,
    val mentalTaskType: String,
) {
    constructor(
        id: String,
        grade: Int,
        text: String,
        answer: String,
        answerType: String = "number",
        choices: List<String> = emptyList(),
    ) : this(
        id = id,
        grade = grade,
        prompt = text,
        correctAnswer = answer,
        approved = false,
        answerType = answerType,
        optionTexts = choices,
        topic = "",
        explanation = "",
        hints = emptyList(),
        acceptedAnswers = listOf(answer),
        technicallyChecked = false,
        subject = "math",
        term = null,
        teachingWeek = null,
        spokenPrompt = null,
        practiceSlots = emptyList(),
        mentalTaskType = "",
    )
}

/** A further term and teaching week in which a question is practised again. */
data class QuestionPracticeSlot(val term: Int, val teachingWeek: Int)
