/*
 * Keeps QuestionDeck state for each question pool in private SharedPreferences, so questions are
 * drawn in reshuffled cycles across sessions. next filters by grade and sizes the session. When
 * both subjects exist, it draws math and Bulgarian from separate pools, interleaves them, and
 * stores which subject starts the next session; otherwise it draws from one combined pool.
 */
package bg.childcare.core

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

internal class QuestionDeckStore(context: Context) {
    private val prefs = context.getSharedPreferences("childcare_question_decks", Context.MODE_PRIVATE)

    fun next(grade: Int, available: List<Question>, count: Int = 5): List<Question> {
        require(grade in 1..6) { "Grade must be between 1 and 6" }
        val eligible = available.filter { it.grade == grade }.distinctBy { it.id }
        val sessionSize = QuestionDeck.sessionSize(eligible, count)
        val math = eligible.filter { it.subject == "math" }
        val bulgarian = eligible.filter { it.subject == "bulgarian_language_literature" }
        if (math.isEmpty() || bulgarian.isEmpty()) return drawPool(eligible, sessionSize)

        // The alternation flag is keyed by the hash of the whole grade pool, and its prefix keeps
        // it apart from the deck entries that drawPool stores.
        val key = "next-math-${key(eligible.map { it.id })}"
        val startsWithMath = prefs.getBoolean(key, true)
        val mathCount = if (startsWithMath) (sessionSize + 1) / 2 else sessionSize / 2
        val bulgarianCount = sessionSize - mathCount
        require(math.size >= mathCount && bulgarian.size >= bulgarianCount) {
            "Not enough questions for strict subject alternation"
        }
        val ordered = QuestionDeck.alternate(
            drawPool(math, mathCount),
            drawPool(bulgarian, bulgarianCount),
            startsWithMath
        )
        check(prefs.commitEdit {
            // An odd session ends on the subject it started with, so the next one flips. Size 5
            // starting with math takes 3 math and 2 Bulgarian, and the next session starts with
            // Bulgarian. An even size keeps the same start because it already ended on the other
            // subject.
            putBoolean(key, if (sessionSize % 2 == 0) startsWithMath else !startsWithMath)
        })
        return ordered
    }

    private fun drawPool(questions: List<Question>, count: Int): List<Question> {
        // A one-question session asks for zero Bulgarian questions, and QuestionDeck.draw rejects
        // a count of 0, so this returns early.
        if (count == 0) return emptyList()
        val poolIds = questions.map { it.id }
        val stored = load(poolIds) ?: QuestionDeck.new(poolIds)
        val byId = questions.associateBy { it.id }
        val result = QuestionDeck.draw(
            stored,
            count,
            kindForId = { id -> byId[id]?.takeIf {
                it.subject == "math" && it.grade in 2..6
            }?.mentalTaskType ?: "" },
            topicForId = { id -> byId[id]?.topic ?: "" }
        )
        save(poolIds, result.next)
        return result.ids.map { byId[it] ?: error("Stored question is no longer available") }
    }

    /**
     * Ids are sorted before hashing, so the same set of ids maps to the same key in any order.
     */
    private fun key(ids: List<String>): String = "pool-" + MessageDigest.getInstance("SHA-256")
        .digest(ids.sorted().joinToString("\u0000").toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * A missing entry, a parse failure, or a stored cycle whose ids differ from the current ones
     * yields null, and drawPool then starts a fresh shuffled deck.
     */
    private fun load(ids: List<String>): QuestionDeckState? = runCatching {
        val json = JSONObject(prefs.getString(key(ids), null) ?: return null)
        val cycle = json.getString("ids").split('|').filter { it.isNotBlank() }
        require(cycle.size == ids.size && cycle.toSet() == ids.toSet())
        QuestionDeckState(
            ids = cycle,
            cursor = json.getInt("cursor"),
            lastDrawnId = json.optString("lastDrawnId").ifBlank { null },
            lastDrawnTopic = json.optString("lastDrawnTopic").ifBlank { null }
        )
    }.getOrNull()

    private fun save(ids: List<String>, state: QuestionDeckState) {
        val encoded = JSONObject()
            .put("ids", state.ids.joinToString("|"))
            .put("cursor", state.cursor)
            .put("lastDrawnId", state.lastDrawnId)
            .put("lastDrawnTopic", state.lastDrawnTopic)
            .toString()
        check(prefs.commitEdit { putString(key(ids), encoded) })
    }
}
