/*
 * Converts ParentSettings to and from one snake_case JSON string kept under the "settings" key of
 * AtomicParentConfig. loadOrDefault reads that string, or the legacy preferences before the first
 * save, and parses it field by field: a missing key takes the default's value, and any parse
 * failure returns the whole default. save writes every field each time, so after one save the JSON
 * always holds "teaching_weeks" and is no longer read as a legacy selection. The legacy path
 * passes grade, subjects, term and teaching week to CurriculumSelectionMigration to derive the
 * week set and the term filter.
 */
package bg.childcare.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parent settings as snake_case JSON under "settings" in AtomicParentConfig, or, until the first
 * save, in the legacy preferences "childcare_parent_settings".
 */
class ParentSettingsStore(context: Context) {
    /**
     * Each instance makes its own AtomicParentConfig, but every instance shares the lock in
     * AtomicParentConfig's companion object.
     */
    private val config = AtomicParentConfig(context)

    /**
     * Missing keys take [default]'s values and unreadable JSON gives [default]. JSON saved before
     * "teaching_weeks" existed held a cumulative term and week, which is read as a legacy
     * selection with its equivalent week set.
     */
    fun loadOrDefault(default: ParentSettings): ParentSettings = runCatching {
        // Null here means neither the atomic file nor the legacy preferences hold settings. The
        // return leaves loadOrDefault directly.
        val stored = config.settings() ?: return default
        // Malformed text makes the JSONObject constructor throw, and runCatching turns that into
        // the default.
        parse(JSONObject(stored), default)
    }.getOrDefault(default)

    /** Writes [settings] atomically; throws when they can't be stored. */
    fun save(settings: ParentSettings) {
        // Every field is written, even when it equals a default, so the stored JSON never depends
        // on the defaults of a later load.
        val json = JSONObject()
            .put("grade", settings.grade)
            .put("subjects", JSONArray(settings.subjects))
            .put("access_mode", settings.accessMode)
            .put("access_on_correct_answer", settings.accessOnCorrectAnswer)
            .put("max_wrong_attempts", settings.maxWrongAttempts)
            .put("emergency_contacts", JSONArray(settings.emergencyContacts))
            .put("emergency_phone_numbers", JSONObject(settings.emergencyPhoneNumbers))
            .put("hints_enabled", settings.hintsEnabled)
            .put("emergency_contact_labels", JSONObject(settings.emergencyContactLabels))
            .put("interface_theme", settings.interfaceTheme)
            .put("term", settings.term)
            .put("required_correct_answers", settings.requiredCorrectAnswers)
            .put("access_duration_minutes", settings.accessDurationMinutes ?: JSONObject.NULL)
            .put("helper_id", settings.helperId)
            .put("avatar_id", settings.avatarId)
            .put("annual_subscription_auto_renew", settings.annualSubscriptionAutoRenew)
            .put("subscription_period", settings.subscriptionPeriod)
            .put("save_payment_method_for_next_purchase", settings.savePaymentMethodForNextPurchase)
            .put("gift_app_requested", settings.giftAppRequested)
            .put("good_night_enabled", settings.goodNightEnabled)
            .put("good_night_start_hour", settings.goodNightStartHour)
            .put("good_night_end_hour", settings.goodNightEndHour)
            .put("extra_tasks_per_wrong_answer", settings.extraTasksPerWrongAnswer)
            .put("teaching_week", settings.teachingWeek)
            .put("term_filter_enabled", settings.termFilterEnabled)
            .put("week_filter_enabled", settings.weekFilterEnabled)
            .put("teaching_weeks", JSONArray(settings.teachingWeeks.sorted()))
        // Other config keys stay as they were. A failed rename throws from
        // AtomicParentConfig.write, and nothing is saved.
        config.write("settings", json.toString())
    }

    /**
     * Reads grade, subjects, term and teaching week first, because the legacy migration needs them
     * as well as the constructor.
     */
    private fun parse(json: JSONObject, default: ParentSettings): ParentSettings {
        val grade = json.optInt("grade", default.grade)
        // An empty stored array gives an empty list. Only a missing or non-array value takes the
        // default's subjects.
        val subjects = json.optJSONArray("subjects")?.strings() ?: default.subjects
        val term = json.optInt("term", default.term)
        // Still read in the new format, because the legacy migration uses it to rebuild the week
        // set.
        val teachingWeek = json.optInt("teaching_week", default.teachingWeek)
        // A missing "teaching_weeks" marks the older cumulative format. A value that is not an
        // array is treated the same way, because optJSONArray returns null.
        val weeks = json.optJSONArray("teaching_weeks")
        // In the legacy case, weekFilterEnabled is always true and legacyCumulativeSelection is
        // set. A non-numeric access_duration_minutes makes getInt throw, so the whole load falls
        // back to the default.
        return ParentSettings(
            grade = grade,
            subjects = subjects,
            accessMode = json.optString("access_mode", default.accessMode),
            accessOnCorrectAnswer = json.optString("access_on_correct_answer", default.accessOnCorrectAnswer),
            maxWrongAttempts = json.optInt("max_wrong_attempts", default.maxWrongAttempts),
            emergencyContacts = json.optJSONArray("emergency_contacts")?.strings() ?: default.emergencyContacts,
            emergencyPhoneNumbers = json.optJSONObject("emergency_phone_numbers")?.strings() ?: default.emergencyPhoneNumbers,
            hintsEnabled = json.optBoolean("hints_enabled", default.hintsEnabled),
            emergencyContactLabels = json.optJSONObject("emergency_contact_labels")?.strings() ?: default.emergencyContactLabels,
            interfaceTheme = json.optString("interface_theme", default.interfaceTheme),
            term = term,
            requiredCorrectAnswers = json.optInt("required_correct_answers", default.requiredCorrectAnswers),
            // JSON null or a missing key both mean no time limit, as AppBlockingStore reads it.
            accessDurationMinutes = if (json.isNull("access_duration_minutes")) null else json.getInt("access_duration_minutes"),
            helperId = json.optString("helper_id", default.helperId),
            avatarId = json.optString("avatar_id", default.avatarId),
            annualSubscriptionAutoRenew = json.optBoolean("annual_subscription_auto_renew", default.annualSubscriptionAutoRenew),
            subscriptionPeriod = json.optString("subscription_period", default.subscriptionPeriod),
            savePaymentMethodForNextPurchase = json.optBoolean("save_payment_method_for_next_purchase", default.savePaymentMethodForNextPurchase),
            giftAppRequested = json.optBoolean("gift_app_requested", default.giftAppRequested),
            goodNightEnabled = json.optBoolean("good_night_enabled", default.goodNightEnabled),
            goodNightStartHour = json.optInt("good_night_start_hour", default.goodNightStartHour),
            goodNightEndHour = json.optInt("good_night_end_hour", default.goodNightEndHour),
            extraTasksPerWrongAnswer = json.optInt("extra_tasks_per_wrong_answer", default.extraTasksPerWrongAnswer),
            teachingWeek = teachingWeek,
            termFilterEnabled = if (weeks == null) CurriculumSelectionMigration.termEnabled(grade, subjects, term)
            else json.optBoolean("term_filter_enabled", default.termFilterEnabled),
            weekFilterEnabled = weeks == null || json.optBoolean("week_filter_enabled", default.weekFilterEnabled),
            teachingWeeks = weeks?.let { array -> (0 until array.length()).map(array::getInt).toSet() }
                ?: CurriculumSelectionMigration.weeks(grade, subjects, term, teachingWeek),
            legacyCumulativeSelection = weeks == null,
        )
    }

    /**
     * Maps each index through getString. An element that getString refuses throws, and
     * loadOrDefault then returns the default.
     */
    private fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)

    /**
     * Builds a map from each key to its string value, in the object's key order. An empty object
     * gives an empty map, not the default.
     */
    private fun JSONObject.strings(): Map<String, String> = keys().asSequence().associateWith(::getString)
}
