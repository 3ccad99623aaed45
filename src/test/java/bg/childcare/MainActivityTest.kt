/*
 * Drives MainActivity and AppBlockingActivity under Robolectric through several flows: the child's
 * task session, the emergency call buttons, the parent PIN and settings form, the good-night
 * screen and the static week control. Each test first writes parent settings with save and then
 * builds the activity, so what the screen shows follows from those stored settings and the bundled
 * question catalog. The view helpers find widgets by their visible text or hint. The assertions
 * therefore go by the Bulgarian strings the user sees, and a changed label breaks the lookup with
 * NoSuchElementException rather than with a clear assertion.
 */
package bg.childcare

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import bg.childcare.blocking.AppBlockingActivity
import bg.childcare.blocking.AppBlockingSetupActivity
import bg.childcare.core.ParentSettings
import bg.childcare.core.ParentSettingsStore
import bg.childcare.core.QuestionCatalog
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Starts from one fixed set of positional settings and lets each test change fields through
     * copy, so a test states only what differs before the result is saved to the app's store.
     */
    private fun save(settings: ParentSettings.() -> ParentSettings) = ParentSettingsStore(app).save(
        ParentSettings(1, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112")).settings(),
    )

    /**
     * Pre-order list of a view and all its descendants, used to search the whole window.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    /**
     * Only TextViews count, and these include buttons, edit fields and check boxes; isShown drops
     * any view that is hidden or sits under a hidden one, so texts from replaced screens are not
     * matched.
     */
    private fun Activity.shown() = views(window.decorView).filterIsInstance<TextView>().filter { it.isShown }
    private fun Activity.texts() = shown().map { it.text.toString() }
    /**
     * Matches the exact text of the first shown view; performClick returns true only when a click
     * listener ran, so the assert also catches a label that does nothing.
     */
    private fun Activity.click(text: String) = assertTrue(shown().first { it.text.toString() == text }.performClick())
    private fun Activity.type(hint: String, value: String) = shown().filterIsInstance<EditText>().first { it.hint == hint }.setText(value)
    /** The spinner that follows the label [label] in the parent form. */
    private fun Activity.spinner(label: String): Spinner {
        val text = shown().first { it.text.toString() == label }
        // The spinner must be the label's next sibling in the same LinearLayout; any other layout
        // fails here with a ClassCastException.
        val form = text.parent as LinearLayout
        return form.getChildAt(form.indexOfChild(text) + 1) as Spinner
    }
    private fun Activity.checkBox(label: String) = shown().filterIsInstance<CheckBox>().first { it.text.toString() == label }

    /**
     * Worked count: the base settings ask for one correct answer and extraTasksPerWrongAnswer is
     * 1, so one wrong answer raises the target to 1 + 1 × 1 = 2, the same sum
     * LearningAccessPolicy.needed makes.
     */
    @Test
    fun childSolvesTasksWithHintWrongAndEmptyAnswers() {
        // Weeks 4 and 6 of grade 1 math hold one typed task each, both with a picture hint.
        save { copy(teachingWeeks = setOf(4, 6), extraTasksPerWrongAnswer = 1) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("Реши задачите")
        val bank = QuestionCatalog.runtime(app.assets)
        // Takes the task on screen to be the first catalog question whose prompt is among the
        // shown texts; it throws if no prompt is shown.
        fun current() = bank.first { it.prompt in activity.texts() }

        // Checking an empty answer only warns by toast, and the counter stays at 0 of 1, so empty
        // input is not counted as a wrong attempt.
        activity.click("Провери")
        assertEquals("Първо напиши отговор.", ShadowToast.getTextOfLatestToast())
        assertTrue("Верни отговори: 0 от 1" in activity.texts())

        val first = current()
        // The picture hint must stay hidden until the hint button is pressed.
        assertFalse(activity.texts().any { "🍎" in it || "🥕" in it })
        activity.click("Подсказка")
        val hint = activity.texts().first { "🍎" in it || "🥕" in it }
        // When the question has no hints the prefix is empty, and this check always passes.
        assertTrue(hint.startsWith(first.hints.firstOrNull() ?: ""))

        // 99 is taken to be a wrong answer for both typed tasks in weeks 4 and 6.
        activity.type("Отговор", "99")
        activity.click("Провери")
        // A wrong answer explains itself and asks for one more correct answer.
        assertTrue("Верни отговори: 0 от 2" in activity.texts())
        assertTrue(activity.texts().any { "Всяка грешка добавя още 1 задачи." in it })
        activity.type("Отговор", first.acceptedAnswers[0])
        activity.click("Провери")
        val second = current()
        assertTrue(second.id != first.id && "Верни отговори: 1 от 2" in activity.texts())
        // The accepted answer padded with spaces must still count as correct.
        activity.type("Отговор", " ${second.acceptedAnswers[0]} ")
        activity.click("Провери")

        assertTrue("Готово! Верни отговори: 2. Грешни опити: 1." in activity.texts())
        // The result screen also reports that phone access was not granted.
        assertTrue("Достъпът до телефона не е разрешен." in activity.texts())
        // The home button leads back to the start screen with its start button.
        activity.click("Начало")
        assertTrue("Реши задачите" in activity.texts())
    }

    @Test
    fun afterTheLastWrongAttemptTheAnswerIsShownAndTheNextTaskFollows() {
        save { copy(teachingWeeks = setOf(4, 6), requiredCorrectAnswers = 3, hintsEnabled = false) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("Реши задачите")
        val bank = QuestionCatalog.runtime(app.assets)
        val first = bank.first { it.prompt in activity.texts() }
        // With hintsEnabled false the hint button must not be shown at all.
        assertFalse("Подсказка" in activity.texts())
        // After five wrong attempts on one task the correct answer is shown and the next task
        // replaces the prompt; the counter stays at 0 of 3, so these base settings add no tasks
        // for wrong attempts.
        repeat(5) {
            activity.type("Отговор", "99")
            activity.click("Провери")
        }
        assertTrue(activity.texts().any { it.endsWith("Правилният отговор е ${first.correctAnswer}.") })
        assertTrue("Верни отговори: 0 от 3" in activity.texts())
        assertFalse(first.prompt in activity.texts())
    }

    @Test
    fun choiceTaskOffersEachOptionAsAButton() {
        // Only the literature subject is chosen, so the session serves its choice tasks.
        save { copy(subjects = listOf("bulgarian_language_literature")) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("Реши задачите")
        val question = QuestionCatalog.runtime(app.assets).first { it.prompt in activity.texts() }
        val buttons = activity.shown().filterIsInstance<Button>().map { it.text.toString() }
        // Every option is a button and no check button appears, because the choice itself is the
        // answer.
        assertTrue(question.optionTexts.all { it in buttons } && "Провери" !in buttons)
        activity.click(question.correctAnswer)
        // One correct choice finishes the session, which means the base settings need a single
        // correct answer.
        assertTrue("Готово! Верни отговори: 1. Грешни опити: 0." in activity.texts())
    }

    @Test
    fun tooSmallPoolShowsTheMessageWithEmergencyButtons() {
        // With the term filter off and only week 30 chosen, the pool is too small to start, and
        // the child gets the message together with the emergency buttons.
        save { copy(termFilterEnabled = false, teachingWeeks = setOf(30)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("Реши задачите")
        val texts = activity.texts()
        assertTrue(activity.getString(R.string.pool_unavailable_with_emergency) in texts)
        // Мама, Тати and 112 are the labels for the three entries of the base contact list.
        assertTrue(listOf("Мама", "Тати", "112").all { it in texts })
    }

    @Test
    fun emergencyButtonsNeedTheParentsNumberExcept112() {
        // Only the father's number is stored, so the mother's button shows a toast and starts
        // nothing.
        save { copy(emergencyPhoneNumbers = mapOf("father" to "+359888123456")) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click("Мама")
        assertEquals("Родителят още не е въвел номер.", ShadowToast.getTextOfLatestToast())
        activity.click("Тати")
        // The plus sign is percent-encoded in the tel: URI of the started intent.
        assertEquals("tel:%2B359888123456", shadowOf(app).nextStartedActivity.dataString)
        activity.click("112")
        val dial = shadowOf(app).nextStartedActivity
        // 112 needs no stored number and opens the dialer with ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL to "tel:112", dial.action to dial.dataString)
    }

    @Test
    fun parentSetsPinSavesSettingsAndOpensBlockingSetup() {
        // The parent area is opened from AppBlockingActivity, and the first PIN entry sets a new
        // PIN that must be typed twice.
        val activity = Robolectric.buildActivity(AppBlockingActivity::class.java).setup().get()
        activity.click("Родителски настройки")
        activity.type("Родителски PIN", "1234")
        activity.type("Повтори новия PIN (4–8 цифри)", "1243")
        activity.click("Напред")
        // Mismatched PINs are refused with a toast, and the same fields are then typed again.
        assertEquals("Двата PIN кода не съвпадат.", ShadowToast.getTextOfLatestToast())
        activity.type("Родителски PIN", "1234")
        activity.type("Повтори новия PIN (4–8 цифри)", "1234")
        activity.click("Напред")

        // Index 2 of the required-answers spinner stores 5, and checking the literature subject
        // appends it after math, as the loaded settings show.
        activity.spinner("Нужни верни отговори").setSelection(2)
        activity.checkBox(activity.getString(R.string.subject_bel_label)).isChecked = true
        activity.click("Запази")
        assertEquals("Настройките са запазени.", ShadowToast.getTextOfLatestToast())
        // The fallback settings matter only if nothing was saved; here they would fail the assert.
        val saved = ParentSettingsStore(app).loadOrDefault(ParentSettings(1, listOf("math"), "", "", 0, listOf()))
        assertEquals(5 to listOf("math", "bulgarian_language_literature"), saved.requiredCorrectAnswers to saved.subjects)

        // The form refuses equal start and end choices: the toast names the allowed 2, 3 or 4
        // hours inside 21:00–01:00, and goodNightEnabled stays false in the store.
        activity.checkBox("Лека нощ").isChecked = true
        activity.spinner("Начало").setSelection(2)
        activity.spinner("Край").setSelection(2)
        activity.click("Запази")
        assertEquals("Лека нощ: изберете 2, 3 или 4 часа в рамките 21:00–01:00.", ShadowToast.getTextOfLatestToast())
        assertFalse(ParentSettingsStore(app).loadOrDefault(saved).goodNightEnabled)

        // The setup button starts AppBlockingSetupActivity by its explicit component.
        activity.click("Настройка на учебното заключване")
        assertEquals(AppBlockingSetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Going back and returning asks for the PIN again; a wrong PIN gives the invalid PIN
        // toast, and the settings screen is not shown.
        activity.click("Назад")
        activity.click("Родителски настройки")
        activity.type("Родителски PIN", "4321")
        activity.click("Напред")
        assertEquals(activity.getString(R.string.invalid_parent_pin), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.getString(R.string.parent_settings) in activity.texts())
    }

    @Test
    fun goodNightScreenShowsInsideTheWindow() {
        // The default zone is set so that the local time now lies inside 21:00–01:00.
        val zone = TimeZone.getDefault()
        // Picks a UTC offset from −12 to +11 hours that puts local time at 22:xx, using offset =
        // floorMod(22 − h + 12, 24) − 12. For UTC hour 5 this gives floorMod(29, 24) − 12 = −7, so
        // local time is 22; for hour 20 it gives 14 − 12 = 2, again 22. Any time 22:xx lies inside
        // 21:00–01:00.
        val hour = ZonedDateTime.now(ZoneOffset.UTC).hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(22 - hour + 12, 24) - 12)))
        try {
            save { copy(goodNightEnabled = true, goodNightStartHour = 21, goodNightEndHour = 1) }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertTrue(activity.getString(R.string.night_until_message, "01:00") in activity.texts())
            assertTrue(views(activity.window.decorView).any { it is GoodNightCradleView })
            assertFalse("Реши задачите" in activity.texts())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun weekControlKeepsTheGradesYearAndFollowsTheFilter() {
        // Selection index 2 of the list 1..6 is grade 3.
        val grade = Spinner(app).apply {
            adapter = android.widget.ArrayAdapter(app, android.R.layout.simple_spinner_item, (1..6).toList())
            setSelection(2)
        }
        val weeks = mutableSetOf(34, 5, 33, 32)
        val button = Button(app)
        val enabled = CheckBox(app)
        // updateWeekControl edits the passed set in place: 33 and 34 lie past grade 3's 32 weeks
        // and are removed, leaving 5 and 32.
        MainActivity.updateWeekControl(grade, weeks, button, enabled)
        // Grade 3 has 32 school weeks.
        assertEquals(setOf(5, 32), weeks)
        // With the check box off the button is disabled, yet it still lists the kept weeks.
        assertEquals("Учебни седмици: 5, 32" to false, button.text.toString() to button.isEnabled)

        weeks.clear()
        enabled.isChecked = true
        // Checking the box enables the button, and an empty set shows the no-weeks text.
        MainActivity.updateWeekControl(grade, weeks, button, enabled)
        assertEquals("Няма избрани учебни седмици" to true, button.text.toString() to button.isEnabled)
    }
}
