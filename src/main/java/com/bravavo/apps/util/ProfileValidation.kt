/*
 * Checks profile input, giving null for bad or future dates and false for malformed phone numbers.
 */
package com.bravavo.apps.util

import kotlinx.datetime.LocalDate

fun ageFromBirthDate(value: String, today: String): Int? = runCatching {
    val birth = LocalDate.parse(value)
    val current = LocalDate.parse(today)
    require(birth <= current)
    // Comparing the "MM-DD" tails as text subtracts a year before the birthday: 2000-05-10 on
    // 2024-05-09 gives 23.
    current.year - birth.year - if (today.substring(5) < value.substring(5)) 1 else 0
}.getOrNull()

fun validPhone(country: String, number: String, required: Boolean = false): Boolean {
    if (country.isEmpty() && number.isEmpty()) return !required
    // The final check caps code digits plus number at 15, the E.164 maximum.
    return Regex("\\+[1-9][0-9]{0,2}").matches(country) && Regex("[0-9]{4,14}").matches(number) &&
        country.length - 1 + number.length <= 15
}
