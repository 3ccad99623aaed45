package bg.childcare.core

/** A picture hint: apples first + second, carrots first minus third, or a clock at hour. */
data class HintVisual(
    val kind: HintVisualKind,
    val first: Int,
    val second: Int,
    val third: Int = 0,
    val hour: Int = 0,
)

enum class HintVisualKind { CLOCK, APPLES, CARROTS }
