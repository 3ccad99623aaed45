/*
 * Builds a parent-facing setup screen for the learning lock entirely in code and wires its buttons
 * to AppBlockingStore, the parent PIN check and AppBlockingService. Every button that changes a
 * setting runs through authenticated, which checks the typed PIN with ParentDeviceActionGate,
 * clears the field, refreshes the status text and may show a toast. Turning on accessibility first
 * shows a disclosure dialog, and the store changes or system settings open only when the parent
 * accepts. Lifecycle callbacks report to learningWindowState and AppBlockingService whether this
 * screen is resumed or top-resumed, while the emergency dial row stays outside the PIN path.
 */
package bg.childcare.blocking

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import bg.childcare.R
import bg.childcare.core.ParentAuthenticator
import bg.childcare.core.ParentPinStore
import bg.childcare.core.ParentSettings
import bg.childcare.core.ParentSettingsStore
import bg.childcare.device.ParentDeviceActionGate
import bg.childcare.emergency.EmergencyHandler

internal class AppBlockingSetupActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var pin: EditText
    private var accessibilityDisclosure: AlertDialog? = null
    /**
     * Built with a flag for whether the device runs Android 10 (Q) or newer, the level that
     * delivers onTopResumedActivityChanged; resumed and topResumed are written only by the
     * lifecycle callbacks below.
     */
    internal val learningWindowState =
        LearningWindowState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the guard refuses, the activity closes before any view or store exists, so status
        // and pin can stay uninitialized; refreshStatus and onPause test isInitialized before
        // using them.
        if (!AppBlockingProbeGuard.allows(this)) {
            finish()
            return
        }
        val store = AppBlockingStore(this)
        // The type is nullable; with no authenticator, authenticated treats every protected action
        // as refused.
        val authenticator = ParentPinStore(this).loadAuthenticator()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp, so the spacing changes with screen
            // density.
            setPadding(24, 32, 24, 24)
        }
        root.addView(TextView(this).apply {
            text = "Настройка на учебното заключване"
            textSize = 25f
        })
        status = TextView(this).apply { textSize = 18f }
        root.addView(status)
        root.addView(Button(this).apply {
            text = "Обнови статуса"
            setOnClickListener { refreshStatus() }
        })
        root.addView(Button(this).apply {
            text = "Копирай диагностиката"
            setOnClickListener {
                // The summary is built from the store on each tap, so it reflects the state at the
                // moment of copying.
                val summary = AppBlockingDiagnostics.summary(this@AppBlockingSetupActivity, store)
                getSystemService(ClipboardManager::class.java).setPrimaryClip(
                    ClipData.newPlainText("Още 5 минути, мамо! — диагностика", summary),
                )
                Toast.makeText(
                    this@AppBlockingSetupActivity,
                    "Копирана е техническа диагностика без PIN и контакти."
                ,
                    Toast.LENGTH_LONG,
                ).show()
            }
        })
        root.addView(
            TextView(this).apply {
                textSize = 17f
                text = getString(R.string.blocking_setup_disclosure)
            }
        )
        pin = EditText(this).apply {
            hint = "Родителски PIN"
            // The number class combined with the password variation masks the typed digits.
            inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        // Views appear in the order they are added, so these instructions sit above the PIN field.
        root.addView(
            TextView(this).apply {
                textSize = 17f
                text = getString(R.string.blocking_volume_exit_instructions)
            }
        )
        root.addView(pin)
        root.addView(
            TextView(this).apply {
                textSize = 17f
                text = getString(R.string.blocking_battery_instructions)
            }
        )
        root.addView(Button(this).apply {
            text = "Отвори настройките на приложението / Батерия"
            setOnClickListener {
                authenticated(authenticator, fullSettings = true) {
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    )
                    // The service receives the same intent before startActivity launches it.
                    AppBlockingService.beforeProtectedNavigation(this@AppBlockingSetupActivity, intent)
                    startActivity(intent)
                    true
                }
            }
        })
        root.addView(Button(this).apply {
            text = "Активирай учебното заключване"
            setOnClickListener {
                // fullSettings = false shows a toast only on failure. The action returns true once
                // the dialog is shown, and the store changes later in the dialog's accept handler,
                // outside the PIN gate.
                authenticated(authenticator, fullSettings = false) {
                    requestAccessibilityConsent {
                        store.activateLearningLock()
                        // Accessibility settings open only when the service permission is not
                        // already on.
                        if (!store.serviceEnabled()) openAccessibilitySettings()
                    }
                    true
                }
            }
        })
        root.addView(Button(this).apply {
            text = "Отвори разрешението за Достъпност"
            setOnClickListener {
                authenticated(authenticator, fullSettings = false) {
                    // check throws IllegalStateException unless the lock is both enabled and in
                    // learning mode, so the dialog is not offered in other states; how the
                    // exception surfaces depends on ParentDeviceActionGate.execute.
                    check(store.enabled && store.learningMode)
                    requestAccessibilityConsent(::openAccessibilitySettings)
                    true
                }
            }
        })
        root.addView(Button(this).apply {
            text = "Изключи учебното заключване"
            setOnClickListener {
                authenticated(authenticator, fullSettings = true) { store.disable(); true }
            }
        })
        root.addView(Button(this).apply {
            text = "Назад"
            setOnClickListener { finish() }
        })
        val scroll = ScrollView(this).apply { addView(root) }
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 gives the scroll view all space left over, which keeps the
            // emergency row pinned at the bottom.
            addView(scroll, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ))
        }
        val emergencyRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Emergency buttons work without the parent PIN.
        val settings = ParentSettingsStore(this).loadOrDefault(ParentSettings(
            3,
            listOf("math"),
            "whole_device",
            "immediate",
            5,
            listOf("mother", "father", "112"),
        ))
        // One equal-width button per fixed key. For "mother" and "father", getValue throws
        // NoSuchElementException if the saved labels map lacks that key, while "112" always uses
        // its literal label.
        listOf("mother", "father", "112").forEach { contact ->
            val button = Button(this)
            button.text = if (contact == "112") "112"
            else settings.emergencyContactLabels.getValue(contact)
            button.contentDescription = "Спешен контакт: ${button.text}"
            button.setOnClickListener {
                val phoneNumber = settings.emergencyPhoneNumbers[contact]
                // "112" dials even when no number is stored (phoneNumber may be null); the parent
                // contacts need a non-blank number, otherwise only a toast appears.
                if (contact != "112" && phoneNumber.isNullOrBlank()) {
                    Toast.makeText(
                        this,
                        "Родителят още не е въвел номер.",
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    EmergencyHandler.openDialer(this, contact, phoneNumber)
                }
            }
            emergencyRow.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        screen.addView(emergencyRow)
        // The bottom padding takes the larger of the navigation bar and the keyboard. For example,
        // a bar of 48 and a keyboard of 800 give 800, so the PIN field and emergency row stay
        // above the keyboard. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(screen) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                maxOf(systemBars.bottom, keyboard.bottom),
            )
            insets
        }
        setContentView(screen)
        // Asks for an insets pass so the listener runs for the newly set content.
        ViewCompat.requestApplyInsets(screen)
    }

    /**
     * A fresh store is read on every call. The when picks the first unmet condition in order: an
     * enabled learning lock whose cloud check passes and whose permission is on, but whose service
     * is not connected, gets the "not connected" message even if store.granted() is true.
     */
    private fun refreshStatus() {
        if (!::status.isInitialized) return
        val store = AppBlockingStore(this)
        val serviceEnabled = store.serviceEnabled()
        val mode = when {
            !store.enabled -> "Учебното заключване е изключено."
            !store.learningMode -> "Активирай учебното заключване, за да замениш стария режим."
            !store.cloudAllowsRestriction ->
                "Учебното ограничение чака проверка на абонамента. Достъпът до телефона е свободен. Настройките са запазени; провери абонамента в родителския режим."
            !serviceEnabled -> "Режимът е активиран. Включи разрешението за Достъпност в Android."
            !AppBlockingService.isConnected() ->
                "Разрешението е включено, но услугата не е свързана. Заключването не е потвърдено като работещо."
            store.granted() -> "Всички задачи са решени или родителят е разрешил достъп. Приложенията са достъпни."
            else -> "Учебното заключване е активно. Очакват се всички зададени верни отговори."
        }
        // The last outcome comes from the "result" key in the diagnostics preferences; a missing
        // or unknown value falls through to the waiting text.
        val resultText = when (store.diagnostics.getString("result", null)) {
            "shown" -> "Учебният екран е показан."
            "connected" -> "Услугата се свърза с Android."
            "stopped" -> "Услугата е спряна."
            "failed" -> "Учебният екран не успя да се покаже."
            else -> "Очаква се следващо отваряне или събуждане."
        }
        val keyFilterWarning = if (store.competingKeyFilters()) {
            "\nДруга услуга използва бутоните. Аварийният изход със звук може да е недостъпен; използвай PIN."
        } else ""
        val disabledRecovery = if (!store.enabled) {
            "\n${AppBlockingDiagnostics.recoveryDescription(store)}"
        } else ""
        // The arguments must match the placeholder order in blocking_setup_status. The recovery
        // and warning parts are either empty or begin with a newline.
        status.text = getString(
            R.string.blocking_setup_status,
            mode,
            getString(
                if (serviceEnabled) R.string.permission_enabled_label
                else R.string.permission_disabled_label,
            ),
            resultText,
            disabledRecovery,
            keyFilterWarning,
        )
    }

    /**
     * allowed is false without an authenticator and otherwise is the gate's result. The PIN is
     * cleared whatever the outcome. With allowed=true and fullSettings=false no toast appears;
     * with allowed=false the failure toast appears for either value of fullSettings.
     */
    private fun authenticated(
        authenticator: ParentAuthenticator?,
        fullSettings: Boolean = true,
        action: () -> Boolean,
    ) {
        val allowed = authenticator?.let {
            ParentDeviceActionGate(it).execute(pin.text.toString(), action)
        } ?: false
        pin.text.clear()
        refreshStatus()
        if (!allowed || fullSettings) {
            Toast.makeText(
                this,
                if (allowed) "Настройката е изпълнена."
                else "Провери PIN и статуса на учебното заключване.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    override fun onPause() {
        // Closes any open consent dialog so it does not stay attached to a screen that is leaving,
        // then reports the pause and wipes the typed PIN.
        accessibilityDisclosure?.dismiss()
        learningWindowState.resumed = false
        learningWindowState.topResumed = false
        AppBlockingService.onLearningActivityPaused(this)
        if (::pin.isInitialized) pin.text.clear()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        learningWindowState.resumed = true
        AppBlockingService.onLearningActivityResumed(this)
        refreshStatus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Gaining focus, for example after a dialog closes, reports the screen as resumed again;
        // losing focus reports nothing.
        if (hasFocus) AppBlockingService.onLearningActivityResumed(this)
    }

    @Suppress("DEPRECATION")
    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        // The superclass method exists only from Q onward, so it is called only there;
        // learningWindowState and the service are updated either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.onTopResumedActivityChanged(isTopResumedActivity)
        }
        learningWindowState.topResumed = isTopResumedActivity
        if (isTopResumedActivity) {
            AppBlockingService.onLearningActivityResumed(this)
        } else {
            AppBlockingService.onLearningActivityPaused(this)
        }
    }

    private fun requestAccessibilityConsent(onAccept: () -> Unit) {
        // Only one disclosure dialog is kept at a time. onAccept runs inside runCatching, so an
        // exception becomes a failure toast after the status refresh instead of a crash.
        accessibilityDisclosure?.dismiss()
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.accessibility_disclosure_title)
            .setMessage(R.string.accessibility_disclosure_message)
            .setNegativeButton(R.string.accessibility_disclosure_decline, null)
            .setPositiveButton(R.string.accessibility_disclosure_accept) { _, _ ->
                val outcome = runCatching(onAccept)
                refreshStatus()
                if (outcome.isFailure) {
                    Toast.makeText(
                        this,
                        R.string.accessibility_setup_failed,
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            .create()
        // Touches outside the dialog do not dismiss it, but the decline button, which has no
        // listener, and the back key still do.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener {
            // The identity check stops a late dismissal of an older dialog from clearing the field
            // once it points to a newer one.
            if (accessibilityDisclosure === dialog) accessibilityDisclosure = null
        }
        accessibilityDisclosure = dialog
        dialog.show()
    }

    /**
     * Used directly by the activate button and as the accept action of the permission button; like
     * the battery button, it hands the intent to the service before launching it.
     */
    private fun openAccessibilitySettings() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        AppBlockingService.beforeProtectedNavigation(this, intent)
        startActivity(intent)
    }
}
