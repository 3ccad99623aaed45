/*
 * Checks a ParentSettings value against fixed allowed values and rules that span several fields,
 * and returns the same instance when every check passes. Each require throws
 * IllegalArgumentException with the quoted message. The checks run from top to bottom, so only the
 * first failing rule is reported. Grade is checked first because the week rules pass it to
 * CurriculumWeekPolicy.yearWeeks and range.
 */
package bg.childcare.core

object ParentSettingsValidator {
    fun validate(settings: ParentSettings): ParentSettings {
        require(settings.grade in 1..6) { "INVALID_GRADE" }
        require(settings.subjects.isNotEmpty() && settings.subjects.all { it in setOf("math", "bulgarian_language_literature") }) { "INVALID_SUBJECTS" }
        require(settings.accessMode == "whole_device") { "INVALID_ACCESS_MODE" }
        require(settings.accessOnCorrectAnswer == "immediate") { "INVALID_ACCESS_RULE" }
        require(settings.maxWrongAttempts == 5) { "INVALID_ATTEMPT_LIMIT" }
        val availableContacts = setOf("mother", "father", "112")
        // Together these two checks make the contacts equal, as a set, to mother, father and 112,
        // so repeated entries are not rejected here.
        require(settings.emergencyContacts.all(availableContacts::contains) && settings.emergencyContacts.containsAll(availableContacts)) {
            "INVALID_EMERGENCY_CONTACT"
        }
        // Only mother and father may have a phone number, and 112 never gets one. Entries may be
        // missing, so an empty map passes.
        require(settings.emergencyPhoneNumbers.keys.all { it == "mother" || it == "father" }) {
            "INVALID_EMERGENCY_CONTACT"
        }
        require(settings.emergencyPhoneNumbers.keys.all(settings.emergencyContacts::contains)) {
            "PHONE_FOR_DISABLED_CONTACT"
        }
        require(settings.emergencyPhoneNumbers.values.all(EmergencyPhoneNumber::isValid)) {
            "INVALID_PHONE_NUMBER"
        }
        require(settings.emergencyContactLabels.keys == setOf("mother", "father")) {
            "INVALID_CONTACT_LABEL"
        }
        // matches requires the whole label to fit the pattern: 1 to 24 letters of any script,
        // digits, spaces, dots, apostrophes or hyphens. A label containing an exclamation mark, or
        // one 25 characters long, fails.
        require(settings.emergencyContactLabels.values.all { value ->
            value.matches(Regex("[\\p{L}0-9 .'-]{1,24}"))
        }) { "INVALID_CONTACT_LABEL" }
        require(settings.interfaceTheme in setOf("blue", "pink")) { "INVALID_INTERFACE_THEME" }
        require(settings.term in 1..2) { "INVALID_TERM" }
        // At least one filter must be usable. The term filter being on is enough on its own.
        // Otherwise the week filter must be on and at least one week chosen, so both filters off
        // fails.
        require(settings.termFilterEnabled || (settings.weekFilterEnabled && settings.teachingWeeks.isNotEmpty())) {
            "Изберете учебен срок или поне една учебна седмица, за да продължите."
        }
        require(!settings.weekFilterEnabled || (
            settings.teachingWeeks.isNotEmpty() &&
                settings.teachingWeeks.all { week -> week in 1..CurriculumWeekPolicy.yearWeeks(settings.grade) }
            )) {
            "Изберете поне една валидна учебна седмица."
        }
        // With both filters on, at least one selected week must fall in the term range of some selected subject.
        require(!settings.weekFilterEnabled || !settings.termFilterEnabled || settings.subjects.any { subject ->
            settings.teachingWeeks.any { week ->
                week in CurriculumWeekPolicy.range(settings.grade, listOf(subject), settings.term)
            }
        }) { "Избраните седмици не попадат в избрания срок." }
        // This single week is range-checked whether or not the week filter is on.
        require(settings.teachingWeek in 1..CurriculumWeekPolicy.yearWeeks(settings.grade)) { "INVALID_TEACHING_WEEK" }
        require(settings.requiredCorrectAnswers in setOf(1, 3, 5, 10, 15, 20)) { "INVALID_REQUIRED_CORRECT_ANSWERS" }
        require(GoodNightSchedule(
            settings.goodNightEnabled,
            settings.goodNightStartHour,
            settings.goodNightEndHour
        ).isValid()) { "Лека нощ: изберете 2, 3 или 4 часа в рамките 21:00–01:00." }
        require(settings.extraTasksPerWrongAnswer in setOf(0, 1, 3, 5)) { "INVALID_EXTRA_TASKS" }
        require(settings.accessDurationMinutes == null || settings.accessDurationMinutes in setOf(15, 30, 60)) {
            "INVALID_ACCESS_DURATION"
        }
        require(settings.helperId in setOf("owl", "pencil", "dragon", "wizard", "witch")) { "INVALID_HELPER" }
        require(settings.subscriptionPeriod in setOf("monthly", "annual")) { "INVALID_SUBSCRIPTION_PERIOD" }
        // Five themes times the suffixes 01 to 04 give 20 accepted ids, so avatar_sport_05 fails.
        require(settings.avatarId.matches(Regex("avatar_(fairytale|sport|creative|explorer|everyday)_0[1-4]"))) {
            "INVALID_AVATAR"
        }
        // The input is returned unchanged, so a call can wrap the settings inline.
        return settings
    }
}
