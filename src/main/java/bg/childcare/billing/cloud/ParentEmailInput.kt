package bg.childcare.billing.cloud

import java.util.Locale

object ParentEmailInput {
    private val address = Regex("[a-z0-9._%+-]{1,64}@[a-z0-9-]+(\\.[a-z0-9-]+)+")

    /** Trimmed and lower-cased; anything but a plain address shape is INVALID_EMAIL. */
    fun normalize(email: String): String {
        val normalized = email.trim().lowercase(Locale.ROOT)
        if (normalized.length > 254 || !normalized.matches(address)) throw CloudFailure("INVALID_EMAIL")
        return normalized
    }
}
