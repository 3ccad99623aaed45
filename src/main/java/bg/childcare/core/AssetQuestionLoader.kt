/*
 * Reads a JSON array of question records from an app asset and turns each into a Question,
 * checking where its review slots fall in the curriculum and deciding whether the record counts as
 * technically checked. load only reads the asset as UTF-8 text; parseJson does all the work on a
 * plain string, so it runs without Android assets. Bad review metadata fails a require check with
 * an IllegalArgumentException carrying a code string, which aborts the whole parse. Records that
 * parse but are neither approved nor technically checked, lie outside grades 1 to 6, or lack a
 * prompt or accepted answer are dropped silently by the final filter.
 */
package bg.childcare.core

import android.content.res.AssetManager
import org.json.JSONArray

object AssetQuestionLoader {
    fun load(assets: AssetManager, fileName: String = "questions.runtime.json"): List<Question> {
        // use closes the asset stream even when reading throws.
        val json = assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        return parseJson(json)
    }

    internal fun parseJson(json: String): List<Question> {
        val array = JSONArray(json)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val options = item.optJSONArray("options")
            val optionTexts = if (options == null) emptyList() else (0 until options.length()).map(options::getString)
            val hintsArray = item.optJSONArray("hints")
            val hints = if (hintsArray == null) emptyList() else (0 until hintsArray.length()).map(hintsArray::getString)
            val runtimeApproval = item.optString("runtimeApproval")
            val grade = item.getInt("grade")
            val subject = item.optString("subject", "math")
            // True only for the named approval tag plus an id whose prefix embeds the record's own
            // grade, so a grade 2 record needs the "-g2-" segment; it relaxes the option count
            // rule below.
            val belExpansionId = runtimeApproval == "approver-2026-10-31-bel-additions" &&
                item.optString("id").startsWith("bel-new20261031-g$grade-")
            // isNull is true both for a missing key and for JSON null, so either case leaves term
            // and teachingWeek null.
            val term = if (item.isNull("term")) null else item.getInt("term")
            val teachingWeek = if (item.isNull("teachingWeek")) null else item.getInt("teachingWeek")
            // A present practiceSlots key must hold an array, and review slots need a known grade,
            // a term of 1 or 2 and a teaching week; a null term fails the range check.
            val practiceSlots = if (item.has("practiceSlots")) {
                val value = item.opt("practiceSlots")
                require(value is JSONArray) { "INVALID_REVIEW_METADATA_TYPE" }
                require(grade in 1..6 && term in 1..2 && teachingWeek != null) {
                    "INVALID_REVIEW_PREREQUISITE"
                }
                val introductionWeek =
                    if (item.has("introductionWeek")) {
                        val introduced = item.opt("introductionWeek")
                        // The introduction week must be a JSON integer within the grade's year,
                        // which is 32 weeks for grades 1 to 3 and 34 for grades 4 to 6; without
                        // the key it defaults to the teaching week.
                        require(
                            introduced is Int &&
                                introduced in 1..CurriculumWeekPolicy.yearWeeks(grade),
                        ) { "INVALID_INTRODUCTION_WEEK" }
                        introduced
                    } else {
                        teachingWeek
                    }
                // Review slots may not come before the week the question is first taught.
                val primaryWeek = maxOf(teachingWeek, introductionWeek)
                (0 until value.length()).map { slotIndex ->
                    val source = value.getJSONObject(slotIndex)
                    val rawTerm = source.opt("term")
                    val rawWeek = source.opt("teachingWeek")
                    require(rawTerm is Int && rawWeek is Int) { "INVALID_REVIEW_SLOT_TYPE" }
                    require(rawTerm in 1..2) { "INVALID_REVIEW_SLOT" }
                    val range =
                        CurriculumWeekPolicy.range(grade, listOf(subject), rawTerm)
                    // Each slot must lie in its term's range for the record's subject and not
                    // before primaryWeek; for grade 5 math term 2 the range is 18..34, so week 17
                    // is rejected, and with primaryWeek 20 so is week 19.
                    require(rawWeek in range && rawWeek >= primaryWeek) { "INVALID_REVIEW_SLOT" }
                    QuestionPracticeSlot(rawTerm, rawWeek)
                }.distinct()
            } else {
                emptyList()
            }
            val id = item.getString("id")
            val acceptedAnswers = item.getJSONArray("acceptedAnswers")
            // Math records marked math-checked-v1 pass outright, the subject defaulting to math.
            // Other records need bel-checked-v1, the Bulgarian subject, an explicit runtimeAllowed
            // true, one of the listed approval tags or an expansion id, and a choice answer type.
            // They also need at least three options, or two for grade 1 expansion ids, all
            // non-blank and distinct, and exactly one accepted answer that matches exactly one
            // option; for example, options 3 and 4 with accepted answer 4 pass for grade 1.
            val runtimeAllowed =
                when {
                    item.optString("technicalValidation") == "math-checked-v1" &&
                        item.optString("subject", "math") == "math" -> true
                    item.optString("technicalValidation") != "bel-checked-v1" ||
                        item.optString("subject") != "bulgarian_language_literature" ||
                        !item.optBoolean("runtimeAllowed", false) -> false
                    (
                        runtimeApproval in setOf(
                            "approver-2026-10-14-bel-expansion",
                            "approver-2026-10-18-bel-editorial-private-test",
                        ) ||
                            belExpansionId
                    ) &&
                        item.optString("answerType") == "choice" &&
                        optionTexts.size >= (if (belExpansionId && grade == 1) 2 else 3) ->
                        optionTexts.none(String::isBlank) &&
                            optionTexts.distinct().size == optionTexts.size &&
                            acceptedAnswers.length() == 1 &&
                            optionTexts.count { option -> option == acceptedAnswers.getString(0) } == 1
                    else -> false
                }
            Question(
                id = id,
                grade = grade,
                prompt = item.getString("prompt"),
                correctAnswer = acceptedAnswers.optString(0),
                approved = item.optString("reviewStatus") == "approved",
                answerType = item.optString("answerType", "number"),
                optionTexts = optionTexts,
                topic = item.optString("topic", ""),
                explanation = item.optString("explanation", ""),
                hints = hints,
                acceptedAnswers = (0 until acceptedAnswers.length()).map(acceptedAnswers::getString),
                technicallyChecked = runtimeAllowed,
                subject = item.optString("subject", "math"),
                term = term,
                teachingWeek = teachingWeek,
                spokenPrompt = item.optString("spokenPrompt").takeIf(String::isNotBlank),
                practiceSlots = practiceSlots,
                mentalTaskType = item.optString("mentalTaskType", ""),
            )
        }.filter { question ->
            (question.approved || question.technicallyChecked) &&
                question.grade in 1..6 &&
                question.prompt.isNotBlank() &&
                question.acceptedAnswers.isNotEmpty()
        }
    }
}
