package bg.childcare.core

import java.security.MessageDigest

/**
 * Orders choice options by SHA-256 of "sessionId|questionId|index", so the order is the same
 * throughout one session and differs between sessions. Equal hashes fall back to the index.
 */
class ChoiceOptionComparator(
    private val sessionId: String,
    private val questionId: String,
) : Comparator<IndexedValue<String>> {
    override fun compare(a: IndexedValue<String>, b: IndexedValue<String>): Int {
        val byHash = rank(a.index).compareTo(rank(b.index))
        return if (byHash != 0) byHash else a.index.compareTo(b.index)
    }

    private fun rank(index: Int): String = MessageDigest.getInstance("SHA-256")
        .digest("$sessionId|$questionId|$index".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
