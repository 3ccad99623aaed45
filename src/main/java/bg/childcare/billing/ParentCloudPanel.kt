/*
 * A parent form whose buttons each start a cloud call through cloud(). That method runs the call
 * on the shared worker thread, turns any other exception into CLOUD_OPERATION_FAILED and then, on
 * the UI thread, refreshes the status line and runs the follow-up only on success. Buying and
 * restoring go to the store gateway, which reports back through event(). event() then checks the
 * purchase with the manager and finally applies granted(). The status line is rebuilt from the
 * manager's current state after every call.
 */
package bg.childcare.billing

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import bg.childcare.billing.cloud.CloudBillingRuntime
import bg.childcare.billing.cloud.CloudFailure
import bg.childcare.core.ParentSettings
import java.util.concurrent.Executors

/**
 * The parent screen's cloud panel: email sign-in, the subscription the settings choose, this
 * device's activation, the account's export and deletion. Cloud calls run one at a time on a
 * background thread; their results are shown on the UI thread.
 */
class ParentCloudPanel(private val activity: Activity, private val settings: ParentSettings) {
    /**
     * The manager comes from the shared runtime that MainActivity starts in onCreate.
     */
    private val manager = CloudBillingRuntime.get(activity)
    private val gateway = GooglePlaySubscriptionGateway()
    /**
     * A period id that matches no enum entry falls back to ANNUAL.
     */
    private val period = SubscriptionPeriod.entries.firstOrNull { it.id == settings.subscriptionPeriod }
        ?: SubscriptionPeriod.ANNUAL
    private val status = TextView(activity).apply { textSize = 17f }
    /**
     * The text is selectable so that an exported account can be copied.
     */
    private val output = TextView(activity).apply { textSize = 14f; setTextIsSelectable(true) }
    private val email = EditText(activity).apply {
        hint = "Имейл на родителя"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        // The field is pre-filled with a pending address, so a parent can enter the code after the
        // panel is rebuilt.
        setText(manager.pendingEmailAddress() ?: "")
    }
    private val code = EditText(activity).apply {
        hint = "Код от имейла"
        inputType = InputType.TYPE_CLASS_NUMBER
    }

    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(activity).apply { text = "Облачен профил и абонамент"; textSize = 21f })
        addView(status)
        addView(email)
        addView(button("Изпрати код за вход") { cloud({ manager.requestEmailCode(email.text.toString()) }) })
        addView(code)
        addView(button("Вход") { cloud({ manager.verifyEmailCode(email.text.toString(), code.text.toString()) }) })
        addView(button("Купи абонамент: ${SubscriptionContract.displayPrice(period)}") { purchase() })
        addView(button("Възстанови покупка") { restore() })
        addView(button("Активирай това устройство") { cloud({ manager.activateDevice() }) })
        // The export fills the output only when it succeeds; a failure shows only in the status
        // line.
        addView(button("Експортирай данните на профила") { cloud({ manager.exportAccount() }) { output.text = it } })
        addView(button("Изтрий профила") { confirmDelete() })
        addView(button("Изход от профила") { cloud({ manager.logoutParent() }) })
        addView(button("Забрави това устройство") { cloud({ manager.forgetDevice() }) })
        addView(output)
    }

    /**
     * The status line gets its first text here, with no error.
     */
    init {
        show(null)
    }

    fun restore() {
        gateway.restore(ParentCloudPanelEventReference(this))
    }

    /**
     * A requested product that matches is verified. Otherwise a restorable event that owns an
     * expected product is restored, and anything else is reported as not recognized. In both cases
     * granted runs inside the same cloud call, after the manager's step.
     */
    fun event(evt: GooglePlaySubscriptionGateway.Event) {
        when (evt) {
            is GooglePlaySubscriptionGateway.Event.Failure -> show(evt.code)
            is GooglePlaySubscriptionGateway.Event.Purchase -> {
                val requested = evt.requestedProductId
                // This is the first listed product that on its own counts as an expected product.
                val owned = evt.productIds.firstOrNull { SubscriptionContract.isExpectedProduct(listOf(it)) }
                when {
                    requested != null && SubscriptionContract.matchesRequestedProduct(evt.productIds, requested) ->
                        cloud({ manager.verifyPurchase(evt.purchaseToken, requested, evt.basePlanId); granted(evt) })
                    evt.restorable && owned != null ->
                        cloud({ manager.restorePurchase(evt.purchaseToken, owned); granted(evt) })
                    else -> show("PURCHASE_NOT_RECOGNIZED")
                }
            }
        }
    }

    /** Runs after the cloud verified the purchase: one that is not yet paid grants nothing. */
    private fun granted(evt: GooglePlaySubscriptionGateway.Event.Purchase) {
        // Throwing inside the cloud action makes cloud() show PURCHASE_PENDING as the error.
        if (!SubscriptionContract.canGrantEntitlement(true, evt.purchaseState)) throw CloudFailure("PURCHASE_PENDING")
    }

    /** The store's checkout opens only for a signed-in parent. */
    private fun purchase() {
        // The settings' auto-renew choice is the annual plan's; the monthly plan renews.
        val autoRenew = period == SubscriptionPeriod.MONTHLY || settings.annualSubscriptionAutoRenew
        // The checkout is opened in the follow-up, so it runs only when the check does not throw,
        // and it runs on the UI thread.
        cloud({ manager.checkMonthlyCheckoutAllowed() }) {
            gateway.purchase(
                SubscriptionContract.productId(period),
                SubscriptionContract.basePlanId(period, autoRenew),
                ParentCloudPanelEventReference(this),
            )
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(activity)
            .setMessage("Профилът и данните му в облака ще бъдат изтрити. Абонаментът в Google Play се отменя отделно.")
            .setPositiveButton("Изтрий") { _, _ -> cloud({ manager.deleteAccount() }) }
            .setNegativeButton("Отказ", null)
            .show()
    }

    private fun button(label: String, onClick: () -> Unit) = Button(activity).apply {
        text = label
        setOnClickListener { onClick() }
    }

    /**
     * Every failure reaching the UI is a CloudFailure, so the cast below holds.
     */
    private fun <T> cloud(action: () -> T, then: (T) -> Unit = {}) {
        worker.execute {
            val result = try {
                Result.success(action())
            } catch (failure: CloudFailure) {
                Result.failure(failure)
            } catch (e: Exception) {
                Result.failure(CloudFailure("CLOUD_OPERATION_FAILED"))
            }
            activity.runOnUiThread {
                // On success the code is null, which clears any earlier error.
                show((result.exceptionOrNull() as CloudFailure?)?.code)
                result.onSuccess(then)
            }
        }
    }

    private fun show(failure: String?) {
        status.text = buildString {
            append("Състояние: ").append(manager.status)
            if (manager.hasEntitlement()) append("\nАбонаментът е активен на това устройство.")
            // A failure code equal to the status is left out, so the same word is not shown twice.
            failure?.takeIf { it != manager.status }?.let { append("\nГрешка: ").append(it) }
        }
    }

    /**
     * The thread is a daemon, so it does not keep the process alive.
     */
    private companion object {
        /** One thread for every panel, so cloud calls never overlap. */
        val worker = Executors.newSingleThreadExecutor { task ->
            Thread(task, "Childcare cloud panel").apply { isDaemon = true }
        }
    }
}
