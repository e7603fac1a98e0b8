/*
 * Lets a user pick a birth date through three linked dropdowns for year, month and day, and no
 * date may be later than today. BirthDatePicker keeps the three parts as saveable state. It works
 * out each menu's allowed range from the parts above it and shortens the lower parts when an upper
 * one changes. Every selection calls emit, which passes an ISO date string upward only once all
 * three parts are set. DateMenu draws one part and turns itself off while its range is empty.
 */
package com.bravavo.apps.ui.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.layout.RowScope

// 出生日期选择器：分成 年 / 月 / 日 三个下拉菜单（年：今年 → 1900；
// 月：1-12，今年则不能晚于当月；日：1-该月天数，当月则不能晚于今天）。
@Composable
fun BirthDatePicker(
    initialValue: String,
    onChange: (String?) -> Unit,
    optional: Boolean = false
) {
    // Today's date limits every range, and the year list runs from this year down to 1900.
    val today = LocalDate.parse(currentDateIso())
    val todayYear = today.year
    // Month ordinal is zero-based, so adding 1 gives the calendar month 1-12, which matches the
    // Int state below.
    val todayMonth = today.month.ordinal + 1

    // An initial value that cannot be parsed gives null, so all three parts start unset; since
    // remember has no key, later changes to initialValue are not picked up.
    val initial = remember { initialValue.runCatching { LocalDate.parse(this) }.getOrNull() }
    var year by rememberSaveable { mutableStateOf(initial?.year) }
    var month by rememberSaveable { mutableStateOf(initial?.month?.ordinal?.plus(1)) }
    var day by rememberSaveable { mutableStateOf(initial?.dayOfMonth) }

    // Limits the month list in the current year; for example, if today is in June, picking the
    // current year pulls a chosen month of 11 down to 6.
    fun monthsTo(y: Int): Int = if (y == todayYear) todayMonth else 12

    // 某年某月最后一个可选天（当月只能选到今天为止，其余月份算满整月天数）
    fun daysTo(y: Int, m: Int): Int {
        if (y == todayYear && m == todayMonth) return today.dayOfMonth
        // Tries 31, 30, 29 and 28 until LocalDate accepts the date, so February 2023 gives 28 and
        // February 2024 gives 29.
        return (31 downTo 28).first { runCatching { LocalDate(y, m, it) }.isSuccess }
    }

    // 每次变更后把选中的日期同步到上层表单（未选齐视为 null）
    fun emit() {
        val finalYear = year
        val finalMonth = month
        val finalDay = day
        // Passes null until year, month and day are all chosen; the clamping in the handlers keeps
        // the built date valid.
        onChange(
            if (finalYear != null && finalMonth != null && finalDay != null)
                LocalDate(finalYear, finalMonth, finalDay).toString()
            else null
        )
    }

    Text("出生日期", style = MaterialTheme.typography.labelLarge)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // 年
        DateMenu(
            unit = "年",
            selected = year,
            options = todayYear downTo 1900,
            modifier = Modifier.weight(1.25f),
            onSelect = { y ->
                year = y
                month = month?.coerceAtMost(monthsTo(y))
                month?.let { day = day?.coerceAtMost(daysTo(y, it)) }
                emit()
            }
        )
        // 月
        DateMenu(
            unit = "月",
            selected = month,
            options = year?.let { y -> 1..monthsTo(y) } ?: IntRange.EMPTY,
            modifier = Modifier.weight(1f),
            onSelect = { m ->
                month = m
                year?.let { y -> day = day?.coerceAtMost(daysTo(y, m)) }
                emit()
            }
        )
        // 日
        DateMenu(
            unit = "日",
            selected = day,
            options = when {
                // Delegated state cannot be smart-cast, so the non-null assertions after the null
                // check are needed.
                year == null || month == null -> IntRange.EMPTY
                else -> 1..daysTo(year!!, month!!)
            },
            modifier = Modifier.weight(1f),
            onSelect = { d ->
                day = d
                emit()
            }
        )
    }
    // 可选字段提供「清除」，让用户可以抹掉已经填写的日期
    if (optional && year != null) {
        // Clearing passes an empty string, while an incomplete selection passes null.
        TextButton(onClick = { year = null; month = null; day = null; onChange("") }) {
            Text("清除")
        }
    }
}

// 单个年/月/日下拉格。
@Composable
private fun DateMenu(
    unit: String,
    selected: Int?,
    options: IntProgression,
    modifier: Modifier,
    onSelect: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // An empty range turns the button off, so the month stays locked until a year is chosen
        // and the day until a month is.
        val enabled = !options.isEmpty()
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 8.dp)
        ) {
            Text(if (selected == null) "选$unit ▾" else "$selected$unit ▾", maxLines = 1)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.heightIn(max = 280.dp)
        ) {
            // Selecting an item closes the menu and then hands the number to the caller.
            options.forEach { number ->
                DropdownMenuItem(
                    text = { Text("$number$unit") },
                    onClick = { expanded = false; onSelect(number) }
                )
            }
        }
    }
}

private val clearBirthDateButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("清空出生日期")
}
