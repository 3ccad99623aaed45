/*
 * Immutable bundle of a parent's settings, where most fields have defaults so callers can pass
 * only grade, subjects, access settings, attempt limit and contacts; being a data class, it gets
 * value equality and copy for producing changed versions.
 */
package bg.childcare.core

/**
 * Default week fields are computed from earlier parameters, so their order matters: teachingWeek
 * is the first week of CurriculumWeekPolicy.range(grade, subjects, term), and teachingWeeks
 * defaults to a set holding just that week. The default good-night hours 21 and 1 have a start
 * later than the end.
 */
data class ParentSettings(
    val grade: Int,
    val subjects: List<String>,
    val accessMode: String,
    val accessOnCorrectAnswer: String,
    val maxWrongAttempts: Int,
    val emergencyContacts: List<String>,
    val emergencyPhoneNumbers: Map<String, String> = emptyMap(),
    val hintsEnabled: Boolean = true,
    val emergencyContactLabels: Map<String, String> = mapOf(
        "mother" to "Мама",
        "father" to "Тати"
    ),
    val interfaceTheme: String = "blue",
    val term: Int = 1,
    val requiredCorrectAnswers: Int = 1,
    val accessDurationMinutes: Int? = null,
    val helperId: String = "owl",
    val avatarId: String = "avatar_everyday_01",
    val annualSubscriptionAutoRenew: Boolean = false,
    val subscriptionPeriod: String = "annual",
    val savePaymentMethodForNextPurchase: Boolean = false,
    val giftAppRequested: Boolean = false,
    val goodNightEnabled: Boolean = false,
    val goodNightStartHour: Int = 21,
    val goodNightEndHour: Int = 1,
    val extraTasksPerWrongAnswer: Int = 0,
    val teachingWeek: Int = CurriculumWeekPolicy.range(grade, subjects, term).first,
    val termFilterEnabled: Boolean = true,
    val weekFilterEnabled: Boolean = true,
    val teachingWeeks: Set<Int> = setOf(teachingWeek),
    val legacyCumulativeSelection: Boolean = false
)
