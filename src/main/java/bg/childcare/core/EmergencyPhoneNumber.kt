package bg.childcare.core

object EmergencyPhoneNumber {
    private val format = Regex("\\+?\\d+( \\d+)*")

    /** An optional leading +, then digit groups split by single spaces, 3 to 15 digits in all. */
    fun isValid(number: String): Boolean =
        number.matches(format) && number.count(Char::isDigit) in 3..15
}
