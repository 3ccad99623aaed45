/*
 * Plans and draws the order of questions for a session. sessionSize caps how many questions fit,
 * alternate interleaves two subject lists, new starts a shuffled deck, and draw walks that deck
 * with a cursor. draw returns the drawn ids together with the next QuestionDeckState, which the
 * caller must keep and pass back so the cycle continues. When the cursor passes the end, draw
 * reshuffles, and it reorders upcoming ids to rotate task kinds or to avoid repeating the previous
 * topic.
 */
package bg.childcare.core

import java.security.SecureRandom
import java.util.Random

internal object QuestionDeck {
    fun sessionSize(questions: List<Question>, requested: Int): Int {
        require(requested in 1..20)
        val eligible = questions.distinctBy { it.id }
        require(eligible.isNotEmpty()) { "No eligible questions" }
        val hasBothSubjects = eligible.any { it.subject == "math" } &&
            eligible.any { it.subject == "bulgarian_language_literature" }
        return if (!hasBothSubjects) {
            minOf(requested, eligible.size)
        } else {
            // With both subjects present, the size is capped at twice the smaller subject, so
            // strict alternation never runs out: 3 math and 7 Bulgarian with 10 requested gives
            // min(10, 6) = 6.
            minOf(requested, minOf(
                eligible.count { it.subject == "math" },
                eligible.count { it.subject == "bulgarian_language_literature" }
            ) * 2)
        }
    }

    fun <T> alternate(math: List<T>, bulgarian: List<T>, startsWithMath: Boolean): List<T> {
        val total = math.size + bulgarian.size
        // The starting list must hold the extra item when total is odd: 3 math and 2 Bulgarian
        // with startsWithMath true gives M B M B M, and any other split fails here.
        require(math.size == if (startsWithMath) (total + 1) / 2 else total / 2)
        var mathIndex = 0
        var bulgarianIndex = 0
        return List(total) { index ->
            if (startsWithMath == (index % 2 == 0)) {
                math[mathIndex++]
            } else {
                bulgarian[bulgarianIndex++]
            }
        }
    }

    fun new(ids: List<String>, random: Random = SecureRandom()): QuestionDeckState {
        require(ids.isNotEmpty()) { "Question deck must not be empty" }
        require(ids.distinct().size == ids.size) { "Question deck IDs must be unique" }
        return QuestionDeckState(ids = ids.shuffled(random))
    }

    fun draw(
        state: QuestionDeckState,
        count: Int,
        random: Random = SecureRandom(),
        kindForId: (String) -> String = { "" },
        topicForId: (String) -> String = { "" }
    ): QuestionDeckDraw {
        // count may not exceed the deck size; drawn ids are pushed to the end on a reshuffle, so
        // one call can fill count from ids it has not yet returned.
        require(count in 1..state.ids.size) { "Question deck draw exceeds available questions" }
        val taskPattern = listOf("calculation", "calculation", "unknown", "logic", "word")
        // Kind rotation applies only when every question in the deck has a known task kind
        val hasTaskKinds = state.ids.all { kindForId(it) in taskPattern }
        var current = state
        val drawn = mutableListOf<String>()
        while (drawn.size < count) {
            if (current.cursor == current.ids.size) {
                val last = current.lastDrawnId
                val lastTopic = current.lastDrawnTopic
                // Questions already drawn in this call move to the end of the new cycle
                val reshuffled = current.ids.shuffled(random).sortedBy { it in drawn }.toMutableList()
                // A reshuffled cycle must not open with the id drawn just before the wrap, so that
                // id is swapped with the first different one; a one-item deck has no alternative
                // and stays as is.
                if (reshuffled.size > 1 && reshuffled.first() == last) {
                    val swapIndex = reshuffled.indexOfFirst { it != last }
                    val firstValue = reshuffled[0]
                    reshuffled[0] = reshuffled[swapIndex]
                    reshuffled[swapIndex] = firstValue
                }
                current = QuestionDeckState(ids = reshuffled, lastDrawnId = last, lastDrawnTopic = lastTopic)
            }
            val nextTopic = topicForId(current.ids[current.cursor])
            if (hasTaskKinds) {
                val remaining = (current.cursor until current.ids.size).filter { current.ids[it] !in drawn }
                // The wanted kind follows the cursor through the five-slot pattern, so calculation
                // gets two of every five slots: cursor 7 gives 7 % 5 = 2, "unknown". If no
                // remaining question has that kind, any remaining one is used.
                val preferredKind = taskPattern[current.cursor % taskPattern.size]
                val kindCandidates = remaining.filter { kindForId(current.ids[it]) == preferredKind }
                    .ifEmpty { remaining }
                // Prefer a question from a different topic to avoid consecutive same-topic questions
                val next = kindCandidates.firstOrNull { topicForId(current.ids[it]) != current.lastDrawnTopic }
                    ?: kindCandidates.first()
                // The chosen question is swapped into the cursor slot rather than removed, so the
                // deck keeps every id and the displaced one is still drawn later in the cycle.
                if (next != current.cursor) {
                    val swapped = current.ids.toMutableList()
                    val previous = swapped[current.cursor]
                    swapped[current.cursor] = swapped[next]
                    swapped[next] = previous
                    current = current.copy(ids = swapped)
                }
            } else if (current.lastDrawnTopic != null && nextTopic == current.lastDrawnTopic) {
                // Without kind rotation, only a topic repeat triggers a search, and it looks only
                // forward among ids not yet drawn in this call; if every candidate shares the
                // topic, the repeat is accepted.
                val nextDifferent = ((current.cursor + 1) until current.ids.size)
                    .firstOrNull { current.ids[it] !in drawn && topicForId(current.ids[it]) != current.lastDrawnTopic }
                if (nextDifferent != null) {
                    val swapped = current.ids.toMutableList()
                    val previous = swapped[nextDifferent]
                    swapped[nextDifferent] = swapped[current.cursor]
                    swapped[current.cursor] = previous
                    current = current.copy(ids = swapped)
                }
            }
            val id = current.ids[current.cursor]
            drawn += id
            val newLastTopic = topicForId(id)
            current = current.copy(cursor = current.cursor + 1, lastDrawnId = id, lastDrawnTopic = newLastTopic)
        }
        return QuestionDeckDraw(drawn, current)
    }
}
