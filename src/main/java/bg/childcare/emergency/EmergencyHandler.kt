/*
 * Turns a named emergency contact and an optional number into a dial intent and opens the phone
 * app with it. dialerUri checks the contact, then validates and encodes the number. dialerIntent
 * wraps the result in an ACTION_DIAL intent. openDialer runs
 * AppBlockingService.beforeProtectedNavigation before starting the activity.
 */
package bg.childcare.emergency

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import bg.childcare.blocking.AppBlockingService
import bg.childcare.core.EmergencyPhoneNumber

object EmergencyHandler {
    /**
     * Only the keys are checked. Every value except the one for 112 is unused, because the other
     * contacts build their URI from the supplied number.
     */
    private val allowedContacts = mapOf(
        "mother" to "tel:",
        "father" to "tel:",
        "Мама" to "tel:",
        "Тати" to "tel:",
        "112" to "tel:112" // Emergency always allowed
    )

    /**
     * Builds a dial intent for the specified emergency contact.
     */
    fun dialerIntent(contact: String, phoneNumber: String? = null): Intent {
        val uri = dialerUri(contact, phoneNumber)
        return Intent(Intent.ACTION_DIAL, Uri.parse(uri))
    }

    fun dialerUri(contact: String, phoneNumber: String? = null): String {
        if (!allowedContacts.containsKey(contact)) {
            throw IllegalArgumentException("Unknown emergency contact")
        }

        // 112 needs no number, and any phoneNumber passed with it is ignored.
        if (contact == "112") return allowedContacts.getValue(contact)
        if (phoneNumber.isNullOrBlank()) {
            throw IllegalArgumentException("Phone number required for contact")
        }
        if (!EmergencyPhoneNumber.isValid(phoneNumber)) {
            throw IllegalArgumentException("Invalid phone number")
        }
        // % is encoded first so the %2B and %20 added afterwards are not encoded a second time;
        // for example, +359 88 becomes tel:%2B359%2088.
        return "tel:${phoneNumber.replace("%", "%25").replace("+", "%2B").replace(" ", "%20")}"
    }

    /**
     * An IllegalArgumentException from dialerUri is not caught here and reaches the caller. Only a
     * missing or forbidden dialer app becomes a long toast.
     */
    fun openDialer(context: Context, contact: String, phoneNumber: String? = null) {
        try {
            val intent = dialerIntent(contact, phoneNumber)
            AppBlockingService.beforeProtectedNavigation(
                context,
                intent,
            )
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "Телефонното приложение не е налично.",
                Toast.LENGTH_LONG
            ).show()
        } catch (e: SecurityException) {
            Toast.makeText(
                context,
                "Телефонното приложение не може да се отвори.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
