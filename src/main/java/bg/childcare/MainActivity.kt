/*
 * The app's start. It shows the home screen with the helper the parent chose, runs the learning
 * session from the question bank, shows the good night screen while its window lasts and keeps
 * the parent settings behind the parent PIN. Views are built in code. The open members are where
 * AppBlockingActivity joins the device lock; here they answer as an app without device control.
 */
package bg.childcare

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat

import bg.childcare.billing.ParentCloudPanel
import bg.childcare.billing.cloud.CloudBillingRuntime
import bg.childcare.core.AnswerMatcher
import bg.childcare.core.AtomicParentConfig
import bg.childcare.core.CurriculumWeekPolicy
import bg.childcare.core.GoodNightSchedule
import bg.childcare.core.HintVisualKind
import bg.childcare.core.HintVisualPlanner
import bg.childcare.core.ParentPinStore
import bg.childcare.core.ParentSettings
import bg.childcare.core.ParentSettingsStore
import bg.childcare.core.ParentSettingsValidator
import bg.childcare.core.Question
import bg.childcare.core.QuestionCatalog
import bg.childcare.core.QuestionDeckStore
import bg.childcare.core.QuestionPoolPolicy
import bg.childcare.core.QuestionPresentation
import bg.childcare.core.QuestionRepository
import bg.childcare.core.Session
import bg.childcare.device.DeviceAccessController
import bg.childcare.device.LearningAccessPolicy
import bg.childcare.emergency.EmergencyHandler
import bg.childcare.ui.ScreenInputVisibility
import java.time.ZonedDateTime
import java.util.UUID

/**
 * All screens are rebuilt from scratch by show(), so no view outlives a screen change. The fields
 * below carry the state between screens, and the open members near the end are the only points
 * where a subclass changes behaviour.
 */
open class MainActivity : Activity() {
    /**
     * This must be loaded before the first show(), because emergencyRow reads it on every screen.
     * onCreate meets this by going through showGoodNightIfNeeded before showHome.
     */
    private lateinit var settings: ParentSettings
    /**
     * This stays null until startSession builds one, and learningSession() throws while it is
     * null. Each answer replaces it with a copy that has an updated count, rather than changing it
     * in place.
     */
    private var session: Session? = null
    /**
     * This holds the questions that match the settings loaded in startSession. The deck draws from
     * it whenever the task queue runs dry.
     */
    private var pool: List<Question> = emptyList()
    /**
     * The head of the queue is the question on screen. Only finishTask removes it, so a wrong
     * answer below the attempt limit shows the same question again.
     */
    private val tasks = ArrayDeque<Question>()
    /**
     * This counts wrong attempts on the head task only. It is reset when a session starts and
     * after every finished task.
     */
    private var wrongOnTask = 0
    // True only while the good night screen is the one shown.
    private var goodNightShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation of the activity, before the first screen is built.
        CloudBillingRuntime.get(this).start()
        // showGoodNightIfNeeded loads the settings that the home screen shows too.
        if (!showGoodNightIfNeeded()) showHome()
    }

    /**
     * Every call reads the store again, so settings saved elsewhere are picked up.
     * DEFAULT_SETTINGS is the fallback handed to the store.
     */
    private fun loadSettings() = ParentSettingsStore(this).loadOrDefault(DEFAULT_SETTINGS)

    /**
     * This uses the settings already held and does not reload them. The view height is 290 dp in
     * pixels; at density 2.0 that is 580 px.
     */
    private fun showHome() = show(getString(R.string.home_title)) {
        addView(
            if (settings.helperId == "pencil") PencilLessonView(context)
            else Character3DView(context, settings.helperId, Color.rgb(244, 249, 255)),
            LinearLayout.LayoutParams(MATCH_PARENT, (290 * resources.displayMetrics.density).toInt()),
        )
        button(getString(R.string.solve_task)) { startSession() }
        button(getString(R.string.parent_settings)) { showParentGate() }
    }

    // ---- Learning session ----

    private fun startSession() {
        // The settings are reloaded so that the session runs on what the parent last saved, not on
        // what the home screen was built with.
        settings = loadSettings()
        pool = QuestionRepository(QuestionCatalog.runtime(assets)).allFor(settings)
        // With an unusable pool no session is created and the previous session and queue are left
        // as they were.
        if (!QuestionPoolPolicy.isUsable(pool, settings.grade)) {
            show(getString(R.string.pool_unavailable_with_emergency)) {
                text(QuestionPoolPolicy.PARENT_EXPLANATION)
                button("Начало") { showHome() }
            }
            return
        }
        // The session id is also passed to choiceOptions when options are laid out. The revision
        // comes from a hook and is null in this class.
        session = Session(UUID.randomUUID().toString(), settings.grade, AtomicParentConfig(this).ruleVersion(), learningGrantRevision())
        // Leftover tasks from an earlier session, possibly for another grade, are dropped so the
        // first draw uses the new pool.
        tasks.clear()
        wrongOnTask = 0
        showTask()
    }

    /** The running learning session. */
    protected fun learningSession(): Session = checkNotNull(session) { "NO_LEARNING_SESSION" }

    private fun showTask(note: String? = null) {
        val s = learningSession()
        // This is recomputed on every show, because the session counts change after each answer.
        // The draw size is the remaining count clamped to 1..20. For example, needed 5 with 2
        // correct draws 3, and needed 30 with 0 correct draws 20.
        val needed = LearningAccessPolicy.needed(s, settings.requiredCorrectAnswers, settings.extraTasksPerWrongAnswer)
        // The deck caps a draw at its size and at 20, so more tasks are drawn whenever they run out.
        if (tasks.isEmpty()) tasks += QuestionDeckStore(this).next(s.grade, pool, (needed - s.correctAnswers).coerceIn(1, 20))
        // This relies on the deck returning at least one question; first() on an empty queue
        // throws NoSuchElementException.
        val question = tasks.first()
        // The title shows progress as correct answers against the needed count, for example 2 and
        // 5.
        show(getString(R.string.task_context_label, s.correctAnswers, needed)) {
            note?.let { text(it) }
            text(question.prompt, 24f)
            // The hint line is built hidden and the button only reveals it. With no hint text,
            // neither the line nor the button is added.
            hintText(question)?.let { hint ->
                val line = text(hint).apply { visibility = View.GONE }
                button("Подсказка") { line.visibility = View.VISIBLE }
            }
            if (question.answerType == "choice") {
                // Each option's own text is submitted as the given answer, so matching runs on the
                // same path as typed answers.
                QuestionPresentation.choiceOptions(question.optionTexts, question.id, s.sessionId)
                    .forEach { option -> button(option) { answer(question, option) } }
            } else {
                // The field is read only when the button is pressed, so what counts is its text at
                // the moment of the click.
                val input = field("Отговор")
                button("Провери") { answer(question, input.text.toString()) }
            }
        }
    }

    /**
     * This returns null when hints are off. Otherwise it joins the question's hints and at most
     * one picture line with newlines.
     */
    private fun hintText(question: Question): String? {
        if (!settings.hintsEnabled) return null
        // Worked examples: APPLES with first 2 and second 3 gives two apples, then " + ", then
        // three apples. CARROTS with first 5 and third 2 gives three carrots and two crosses.
        // CLOCK with hour 3 gives "3:00" after the clock sign.
        val visual = HintVisualPlanner.forQuestion(question)?.let {
            when (it.kind) {
                HintVisualKind.APPLES -> "🍎".repeat(it.first) + " + " + "🍎".repeat(it.second)
                // The taken carrots show crossed out after the ones that stay.
                HintVisualKind.CARROTS -> "🥕".repeat(it.first - it.third) + "❌".repeat(it.third)
                HintVisualKind.CLOCK -> "🕒 ${it.hour}:00"
            }
        }
        // When there are no hints and no picture, the result is null, and showTask then adds no
        // hint button.
        return (question.hints + listOfNotNull(visual)).joinToString("\n").ifEmpty { null }
    }

    /**
     * A match against any accepted answer counts as correct. A wrong answer is always counted in
     * the session, whether or not the same task is shown again.
     */
    private fun answer(question: Question, given: String) {
        // An empty answer is neither right nor wrong.
        if (given.isBlank()) return toast("Първо напиши отговор.")
        val s = learningSession()
        if (question.acceptedAnswers.any { AnswerMatcher.matches(it, given) }) {
            session = s.copy(correctAnswers = s.correctAnswers + 1)
            return finishTask("Браво! Вярно е.")
        }
        session = s.copy(wrongAnswers = s.wrongAnswers + 1)
        val extra = settings.extraTasksPerWrongAnswer
        val note = QuestionPresentation.wrongAnswerExplanation(question.explanation) +
            if (extra > 0) "\n" + getString(R.string.wrong_answer_extra_tasks, extra) else ""
        // The attempt is counted before the comparison. With a limit of 3, the first and second
        // wrong answers re-show the task with the note. The third finishes it, adding the expected
        // answer, without counting it as correct.
        if (++wrongOnTask < settings.maxWrongAttempts) showTask(note)
        else finishTask(note + "\n" + QuestionPresentation.expectedAnswerSentence(question.correctAnswer))
    }

    /**
     * Every task is dropped here, whether it was answered correctly or ran out of attempts. The
     * session is read after the caller stored its updated copy.
     */
    private fun finishTask(note: String) {
        tasks.removeFirst()
        wrongOnTask = 0
        val s = learningSession()
        // If the policy says more is needed, the next task is shown with this note. The queue is
        // refilled from the deck when it is empty.
        if (!LearningAccessPolicy.completed(s, settings.requiredCorrectAnswers, settings.extraTasksPerWrongAnswer)) return showTask(note)
        // In this class the hook returns UNAVAILABLE. The summary screen then always says access
        // was refused, and onLearningAccessGranted is never reached.
        val result = grantCompletedLearningAccess(settings.accessDurationMinutes)
        show(getString(R.string.session_summary, s.correctAnswers, s.wrongAnswers)) {
            text(note)
            if (result != DeviceAccessController.Result.GRANTED) text("Достъпът до телефона не е разрешен.")
            button("Начало") { showHome() }
        }
        // This hook runs only after the summary screen is in place.
        if (result == DeviceAccessController.Result.GRANTED) onLearningAccessGranted()
    }

    // ---- Good night ----

    private fun goodNightWindow() = GoodNightSchedule(settings.goodNightEnabled, settings.goodNightStartHour, settings.goodNightEndHour)
        .window(ZonedDateTime.now())?.takeIf { goodNightRestrictionActive() }

    /** Shows the good night screen while its window lasts; returns whether it shows. */
    protected fun showGoodNightIfNeeded(): Boolean {
        // This is where onCreate loads the settings before any screen is built.
        settings = loadSettings()
        val window = goodNightWindow() ?: return false
        show(getString(R.string.night_until_message, window.endLabel)) {
            addView(GoodNightCradleView(context), LinearLayout.LayoutParams(MATCH_PARENT, (290 * resources.displayMetrics.density).toInt()))
            button(getString(R.string.parent_settings)) { showParentGate() }
        }
        // This must come after show(), because show() clears the flag on every screen change.
        goodNightShown = true
        return true
    }

    /** Leaves the good night screen for home once its window is over; returns whether it did. */
    protected fun resumeAfterGoodNightIfNeeded(): Boolean {
        // This acts only while the good night screen is the current screen and its window has
        // closed; any other screen leaves things as they are.
        if (!goodNightShown || goodNightWindow() != null) return false
        showHome()
        return true
    }

    /**
     * A relock always starts a fresh session, with settings and pool reloaded, instead of resuming
     * an earlier one.
     */
    protected fun openLearningTaskForRelock() = startSession()

    // ---- Parent area ----

    private fun showParentGate() {
        // The authenticator is read once, when the gate is built. Null means no PIN exists yet,
        // which puts the screen in set-up mode with a confirmation field.
        val authenticator = ParentPinStore(this).loadAuthenticator()
        show(getString(R.string.parent_unlock_message)) {
            val pinType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            val pin = field("Родителски PIN", pinType)
            // The first use sets the PIN, typed twice.
            val confirm = if (authenticator == null) field("Повтори новия PIN (4–8 цифри)", pinType) else null
            button("Напред") {
                val entered = pin.text.toString()
                // The field is cleared straight after reading, so a rejected PIN does not stay on
                // screen.
                pin.text.clear()
                when {
                    authenticator != null ->
                        if (authenticator.verify(entered)) showParent() else toast(getString(R.string.invalid_parent_pin))
                    // This branch is reached only in set-up mode, where confirm is never null.
                    entered != confirm?.text.toString() -> toast("Двата PIN кода не съвпадат.")
                    else -> runCatching { ParentPinStore(this@MainActivity).setPin(entered) }
                        .onSuccess { showParent() }
                        .onFailure { toast(if (it is IllegalArgumentException) "PIN трябва да е от 4 до 8 цифри." else getString(R.string.settings_save_failed)) }
                }
            }
            button("Назад") { showHome() }
        }
    }

    private fun showParent() {
        // The settings are reloaded and stored in the field, so the buttons below that read the
        // field act on the saved values.
        val s = loadSettings().also { settings = it }
        // A legacy cumulative selection already loads as the weeks CurriculumSelectionMigration gives.
        val weeks = s.teachingWeeks.toMutableSet()
        show(getString(R.string.parent_settings)) {
            learningControlStatus()?.let { text(it) }
            // Spinner positions 0..5 stand for grades 1..6. pickWeeks and updateWeekControl depend
            // on this when they add 1 to the position.
            val grade = choice("Клас", (1..6).toList(), s.grade)
            val math = checkBox(getString(R.string.subject_math_label), "math" in s.subjects)
            val bel = checkBox(getString(R.string.subject_bel_label), BEL in s.subjects)
            val term = choice("Учебен срок", listOf(1, 2), s.term, QuestionPresentation::termLabel)
            val termFilter = checkBox("Задачи от избрания срок", s.termFilterEnabled)
            val weekFilter = checkBox("Задачи от избраните учебни седмици", s.weekFilterEnabled)
            val weekButton = Button(context).also { addView(it) }
            weekButton.setOnClickListener { pickWeeks(grade.spinner, weeks, weekButton, weekFilter) }
            grade.spinner.onItemSelectedListener = WeekControlItemListener(grade.spinner, weeks, weekButton, weekFilter)
            weekFilter.setOnCheckedChangeListener { _, _ -> updateWeekControl(grade.spinner, weeks, weekButton, weekFilter) }
            // This call sets the initial label and enabled state, before the user has touched
            // anything.
            updateWeekControl(grade.spinner, weeks, weekButton, weekFilter)
            val required = choice("Нужни верни отговори", listOf(1, 3, 5, 10, 15, 20), s.requiredCorrectAnswers)
            val extra = choice("Допълнителни задачи за всяка грешка", listOf(0, 1, 3, 5), s.extraTasksPerWrongAnswer)
            // The null entry stands for unlimited access and gets its own label.
            val duration = choice("Достъп след задачите", listOf(null, 15, 30, 60), s.accessDurationMinutes) { minutes -> minutes?.let { "$it минути" } ?: "Без ограничение" }
            val hints = checkBox("Подсказки", s.hintsEnabled)
            val helper = choice("Помощник", HELPERS.keys.toList(), s.helperId) { HELPERS.getValue(it) }
            text("Спешни контакти")
            // Each of the keys "mother" and "father" maps to a pair of name and phone fields.
            // Their order matches the emergency row.
            val contacts = listOf("mother", "father").associateWith {
                field("Име", value = s.emergencyContactLabels[it].orEmpty()) to
                    field("Телефон", InputType.TYPE_CLASS_PHONE, s.emergencyPhoneNumbers[it].orEmpty())
            }
            val night = checkBox("Лека нощ", s.goodNightEnabled)
            text(getString(R.string.night_schedule_explanation))
            val nightStart = choice("Начало", NIGHT_HOURS, s.goodNightStartHour) { "%02d:00".format(it) }
            val nightEnd = choice("Край", NIGHT_HOURS, s.goodNightEndHour) { "%02d:00".format(it) }
            val period = choice("Абонамент", listOf("monthly", "annual"), s.subscriptionPeriod) { if (it == "monthly") "Месечен" else "Годишен" }
            val renew = checkBox("Автоматично подновяване на годишния абонамент", s.annualSubscriptionAutoRenew)
            // Save starts from the loaded settings, so values not on this form keep what was
            // loaded. Empty phone numbers are dropped, while empty names are kept.
            button("Запази") {
                save(s.copy(
                    grade = grade.value,
                    subjects = listOfNotNull("math".takeIf { math.isChecked }, BEL.takeIf { bel.isChecked }),
                    term = term.value,
                    termFilterEnabled = termFilter.isChecked,
                    weekFilterEnabled = weekFilter.isChecked,
                    teachingWeeks = weeks.toSet(),
                    // The single week of the old selection must stay inside the chosen grade's year.
                    teachingWeek = s.teachingWeek.coerceIn(1, CurriculumWeekPolicy.yearWeeks(grade.value)),
                    requiredCorrectAnswers = required.value,
                    extraTasksPerWrongAnswer = extra.value,
                    accessDurationMinutes = duration.value,
                    hintsEnabled = hints.isChecked,
                    helperId = helper.value,
                    emergencyContactLabels = contacts.mapValues { it.value.first.text.toString().trim() },
                    emergencyPhoneNumbers = contacts.mapValues { it.value.second.text.toString().trim() }.filterValues(String::isNotEmpty),
                    goodNightEnabled = night.isChecked,
                    goodNightStartHour = nightStart.value,
                    goodNightEndHour = nightEnd.value,
                    subscriptionPeriod = period.value,
                    annualSubscriptionAutoRenew = renew.isChecked,
                    legacyCumulativeSelection = false,
                ))
            }
            addParentDeviceControls(this)
            // This uses the settings field, which holds the last loaded or saved value. An unsaved
            // duration choice on the form does not apply.
            button("Разреши достъп до телефона") { report(grantPhoneAccess(settings.accessDurationMinutes)) }
            button("Изключи учебните ограничения") { report(disableManagedRestrictions()) }
            // The panel receives the settings as they were when the screen opened, so an unsaved
            // subscription choice does not reach it.
            addView(ParentCloudPanel(this@MainActivity, s).view)
            button("Назад") { showHome() }
        }
    }

    private fun save(updated: ParentSettings) {
        // Validation comes first, and its exception message becomes the refusal, or an empty
        // string if it has none. The store is written only when validation passes, and a failed
        // write gives the generic message.
        val refusal = runCatching { ParentSettingsValidator.validate(updated) }.exceptionOrNull()?.let { it.message ?: "" }
            ?: getString(R.string.settings_save_failed).takeIf { runCatching { ParentSettingsStore(this).save(updated) }.isFailure }
        if (refusal != null) return toast(refusal)
        // The field and the hook are updated only after both checks pass.
        settings = updated
        onParentLearningSettingsChanged()
        toast("Настройките са запазени.")
    }

    private fun pickWeeks(grade: Spinner, weeks: MutableSet<Int>, button: Button, weekEnabled: CheckBox) {
        // The week range comes from the grade shown in the spinner, not from the saved grade.
        val year = 1..CurriculumWeekPolicy.yearWeeks(grade.selectedItemPosition + 1)
        // Dialog index 0 is week 1. Every tick changes the shared set at once, and any dismissal,
        // including Done, refreshes the button.
        AlertDialog.Builder(this)
            .setTitle("Учебни седмици")
            .setMultiChoiceItems(year.map { "$it. седмица" }.toTypedArray(), year.map { it in weeks }.toBooleanArray()) { _, index, on ->
                if (on) weeks.add(index + 1) else weeks.remove(index + 1)
            }
            .setPositiveButton("Готово", null)
            .setOnDismissListener { updateWeekControl(grade, weeks, button, weekEnabled) }
            .show()
    }

    /**
     * Every result other than GRANTED and LOCKED, UNAVAILABLE among them, gets the "not available
     * on this device" message.
     */
    private fun report(result: DeviceAccessController.Result) = toast(when (result) {
        DeviceAccessController.Result.GRANTED -> "Готово."
        DeviceAccessController.Result.LOCKED -> "Отказано: в момента действа ограничение."
        else -> "Не е налично на това устройство."
    })

    // ---- Hooks: the base app has no device control ----

    protected open fun onParentLearningSettingsChanged() {}
    /** Without a device lock the schedule alone decides, so good night applies whenever its window is active. */
    protected open fun goodNightRestrictionActive(): Boolean = true
    /**
     * In this class the grant revision is always null.
     */
    protected open fun learningGrantRevision(): Long? = null
    protected open fun learningControlStatus(): String? = null
    /**
     * This class never grants access, so a finished session always reports that access was
     * refused.
     */
    protected open fun grantCompletedLearningAccess(durationMinutes: Int?): DeviceAccessController.Result = DeviceAccessController.Result.UNAVAILABLE
    protected open fun onLearningAccessGranted() {}
    protected open fun addParentDeviceControls(form: LinearLayout) {}
    protected open fun grantPhoneAccess(durationMinutes: Int?): DeviceAccessController.Result = DeviceAccessController.Result.UNAVAILABLE
    protected open fun disableManagedRestrictions(): DeviceAccessController.Result = DeviceAccessController.Result.UNAVAILABLE

    // ---- Views ----

    /** Builds a screen: a title and its content over a scroll view, with the emergency row below. */
    private fun show(title: String, build: LinearLayout.() -> Unit) {
        // Leaving any screen clears the flag, so only showGoodNightIfNeeded can make it true
        // again.
        goodNightShown = false
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 32, 24, 24)
        }
        root.text(title, 25f)
        root.build()
        val scroll = ScrollView(this).apply { addView(root) }
        val shell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 gives the scroll view all height left over after the
            // emergency row, so that row is always visible.
            addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(emergencyRow())
        }
        ScreenInputVisibility.install(shell, scroll)
        setContentView(shell)
        ViewCompat.requestApplyInsets(shell)
    }

    // 112 always dials; mother and father need a number from the parent.
    private fun emergencyRow() = LinearLayout(this).apply {
        listOf("mother", "father", "112").forEach { contact ->
            val label = if (contact == "112") "112" else settings.emergencyContactLabels.getValue(contact)
            addView(Button(context).apply {
                text = label
                contentDescription = "Спешен контакт: $label"
                setOnClickListener {
                    // The number is read when the button is clicked. For "112" it may be null and
                    // is passed on as it is.
                    val phoneNumber = settings.emergencyPhoneNumbers[contact]
                    if (contact != "112" && phoneNumber.isNullOrBlank()) toast("Родителят още не е въвел номер.")
                    else EmergencyHandler.openDialer(this@MainActivity, contact, phoneNumber)
                }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
    }

    private fun toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * These helpers add the view and return it, so callers can keep a handle and read it later.
     */
    private fun LinearLayout.text(value: CharSequence, size: Float = 18f) =
        TextView(context).apply { text = value; textSize = size }.also { addView(it) }

    private fun LinearLayout.button(label: CharSequence, onClick: () -> Unit) =
        Button(context).apply { text = label; setOnClickListener { onClick() } }.also { addView(it) }

    private fun LinearLayout.checkBox(label: String, checked: Boolean) =
        CheckBox(context).apply { text = label; isChecked = checked }.also { addView(it) }

    private fun LinearLayout.field(label: String, type: Int = InputType.TYPE_CLASS_TEXT, value: String = "") =
        EditText(context).apply { hint = label; inputType = type; setText(value) }.also { addView(it) }

    /**
     * The value is read from the spinner each time it is asked for. The values list must be in the
     * same order as the adapter's labels.
     */
    private class Choice<T>(val spinner: Spinner, private val values: List<T>) {
        val value: T get() = values[spinner.selectedItemPosition]
    }

    private fun <T> LinearLayout.choice(label: String, values: List<T>, current: T, name: (T) -> String = { "$it" }): Choice<T> {
        text(label)
        val spinner = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, values.map(name))
            // A current value that is not in the list selects the first entry. For example, 7
            // among 1, 3, 5, 10, 15, 20 shows 1.
            setSelection(values.indexOf(current).coerceAtLeast(0))
        }
        addView(spinner)
        return Choice(spinner, values)
    }

    companion object {
        private const val BEL = "bulgarian_language_literature"
        /**
         * A linked map keeps this order in the helper spinner.
         */
        private val HELPERS = linkedMapOf("owl" to "Сова", "pencil" to "Моливче", "dragon" to "Дракон", "wizard" to "Магьосник", "witch" to "Вещица")
        /**
         * The hours run past midnight in this order. The labels are formatted as "21:00" through
         * "01:00".
         */
        private val NIGHT_HOURS = listOf(21, 22, 23, 0, 1)
        /**
         * This is passed to loadOrDefault as the fallback settings.
         */
        private val DEFAULT_SETTINGS = ParentSettings(3, listOf("math"), "whole_device", "immediate", 5, listOf("mother", "father", "112"))

        /**
         * Keeps the selected weeks inside the school year of the grade chosen in [grade] (its
         * items are grades 1..6 in order), shows them on [teachingWeeks] and enables that button
         * with [weekEnabled].
         */
        fun updateWeekControl(grade: Spinner, selectedWeeks: MutableSet<Int>, teachingWeeks: Button, weekEnabled: CheckBox) {
            // Weeks outside the grade's year are dropped from the shared set itself. If yearWeeks
            // gave 32, a saved week 33 would be removed.
            selectedWeeks.retainAll(1..CurriculumWeekPolicy.yearWeeks(grade.selectedItemPosition + 1))
            teachingWeeks.text = if (selectedWeeks.isEmpty()) "Няма избрани учебни седмици"
            else teachingWeeks.context.getString(R.string.selected_school_weeks, selectedWeeks.sorted().joinToString(", "))
            teachingWeeks.isEnabled = weekEnabled.isChecked
        }
    }
}
