package bg.childcare.core

import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * The nightly "good night" window from [startHour] to [endHour] local time; an end hour below the
 * start hour falls on the next day.
 */
data class GoodNightSchedule(
    val enabled: Boolean = false,
    val startHour: Int = 21,
    val endHour: Int = 1,
) {
    private val hours get() = Math.floorMod(endHour - startHour, 24)

    /** Exactly the windows of 2, 3 or 4 hours inside 21:00–01:00. */
    fun isValid(): Boolean = startHour in 21..23 && endHour in setOf(23, 0, 1) && hours in 2..4

    /** The window that holds [now], or null when disabled or outside every window. */
    fun window(now: ZonedDateTime): GoodNightWindow? =
        mostRecentWindow(now)?.takeIf { now.isBefore(it.end) }

    /** The latest window that started at or before [now], whether still running or finished. */
    fun mostRecentWindow(now: ZonedDateTime): GoodNightWindow? =
        windows(now).lastOrNull { !it.start.isAfter(now) }

    /** Epoch millis of the next window start or end after [now]; null when disabled. */
    fun nextTransitionMillis(now: ZonedDateTime): Long? =
        windows(now).flatMap { listOf(it.start, it.end) }
            .filter { it.isAfter(now) }
            .minOrNull()
            ?.toInstant()
            ?.toEpochMilli()

    /** The windows starting yesterday, today and tomorrow in [now]'s zone. */
    private fun windows(now: ZonedDateTime): List<GoodNightWindow> {
        if (!enabled || !isValid()) return emptyList()
        return (-1L..1L).map { offset ->
            val day = now.toLocalDate().plusDays(offset)
            val start = ZonedDateTime.of(day, LocalTime.of(startHour, 0), now.zone)
            val end = ZonedDateTime.of(day.plusDays(if (endHour < startHour) 1L else 0L), LocalTime.of(endHour, 0), now.zone)
            GoodNightWindow(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(start), start, end)
        }
    }
}

/** One night's window; [id] is its start, so each night is told apart. */
data class GoodNightWindow(val id: String, val start: ZonedDateTime, val end: ZonedDateTime) {
    val endLabel: String get() = DateTimeFormatter.ofPattern("HH:mm").format(end)
}
