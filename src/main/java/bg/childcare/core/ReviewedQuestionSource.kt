package bg.childcare.core

object ReviewedQuestionSource {
    /**
     * The questions a session may use: approved or technically checked, grade 1..6, a non-blank
     * prompt and answers, and for a choice item an answer that is one of its options.
     */
    fun eligible(questions: List<Question>): List<Question> = questions.filter { question ->
        (question.approved || question.technicallyChecked) &&
            question.grade in 1..6 &&
            question.prompt.isNotBlank() &&
            question.correctAnswer.isNotBlank() &&
            question.acceptedAnswers.isNotEmpty() &&
            question.acceptedAnswers.none(String::isBlank) &&
            (question.answerType != "choice" || question.correctAnswer in question.optionTexts)
    }

    /** Only the eligible candidates that a reviewer approved. */
    fun approvedOnly(candidates: List<Question>): List<Question> = eligible(candidates).filter { it.approved }
}
