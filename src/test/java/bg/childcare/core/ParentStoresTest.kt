/*
 * Robolectric tests of the stored parent state: ParentSettingsStore reading legacy JSON and saving
 * new settings, AtomicParentConfig's rule version and raw settings text, and ParentPinStore's PIN
 * check. Each test writes to the application's real shared preferences and reads them back through
 * new store instances.
 */
package bg.childcare.core

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParentStoresTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val default = settings(3, listOf("math"))

    @Test
    fun savedSettingsSurviveAndLegacySettingsOpenAsTheirCumulativeSelection() {
        // An old-format record with a single term and week and no explicit week set.
        app.getSharedPreferences("childcare_parent_settings", Context.MODE_PRIVATE).edit()
            .putString("settings", """{"grade":4,"subjects":["math"],"term":2,"teaching_week":20,"access_duration_minutes":30}""")
            .commit()
        val store = ParentSettingsStore(app)
        val legacy = store.loadOrDefault(default)
        assertTrue(legacy.legacyCumulativeSelection)
        assertEquals(30, legacy.accessDurationMinutes)
        // The explicit selection the legacy one turns into picks the same questions.
        val repository = QuestionRepository(QuestionCatalog.runtime(app.assets))
        // The legacy flag and the explicit selection it converts to must give the same question
        // list.
        assertEquals(repository.allFor(legacy), repository.allFor(legacy.copy(legacyCumulativeSelection = false)))
        // Although term 2 is saved, the cumulative selection still includes term-1 items.
        assertTrue(repository.allFor(legacy).any { it.term == 1 })

        val config = AtomicParentConfig(app)
        val legacyVersion = config.ruleVersion()
        val edited = legacy.copy(
            legacyCumulativeSelection = false, accessDurationMinutes = null, teachingWeeks = setOf(19, 20),
            emergencyPhoneNumbers = mapOf("mother" to "+359 888 123 456"), goodNightEnabled = true, goodNightStartHour = 22,
        )
        store.save(edited)
        assertEquals(edited, ParentSettingsStore(app).loadOrDefault(default))
        // Saving changes the rule version, which grantLearning checks against each session.
        assertNotEquals(legacyVersion, config.ruleVersion())
        val stored = JSONObject(config.read("settings")!!)
        // A null duration is stored as JSON null rather than dropped.
        assertTrue(stored.isNull("access_duration_minutes") && stored.getInt("good_night_start_hour") == 22)

        config.write("settings", "{broken")
        // Unparsable stored JSON makes loadOrDefault fall back to the given default.
        assertEquals(default, store.loadOrDefault(default))
    }

    @Test
    fun onlyTheParentPinPasses() {
        val pins = ParentPinStore(app)
        assertNull(pins.loadAuthenticator())
        assertEquals("INVALID_PIN", assertThrows(IllegalArgumentException::class.java) { pins.setPin("12a4") }.message)
        pins.setPin("2580")
        val authenticator = ParentPinStore(app).loadAuthenticator()!!
        assertTrue(authenticator.verify("2580"))
        // A near miss, an empty PIN and a longer PIN that starts with the real one are all
        // refused.
        assertFalse(authenticator.verify("2581") || authenticator.verify("") || authenticator.verify("25800"))
        val stored = app.getSharedPreferences("childcare_parent_pin", Context.MODE_PRIVATE).all.values
        // No stored preference value contains the PIN's digits.
        assertFalse(stored.any { it.toString().contains("2580") })
    }
}
