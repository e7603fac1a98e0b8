/*
 * Keeps two theme colors as "#RRGGBB" strings in persistent settings, wrapped in Compose state so
 * readers recompose when update changes them; helpers validate, convert and choose readable text.
 */
package com.bravavo.apps.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.russhwolf.settings.Settings

object ThemeSettings {
    private val settings = Settings()
    var background by mutableStateOf(settings.getString("theme.background", "#F5F7FA"))
        private set
    var menu by mutableStateOf(settings.getString("theme.menu", "#3370FF"))
        private set

    fun update(bg: String, nav: String) {
        // Both inputs are checked before any assignment, so one bad value throws and leaves state
        // and storage untouched.
        require(valid(bg) && valid(nav)) { "请输入 #RRGGBB 格式颜色" }
        background = bg.uppercase(); menu = nav.uppercase()
        settings.putString("theme.background", background)
        settings.putString("theme.menu", menu)
    }

    fun valid(s: String) = Regex("#[0-9a-fA-F]{6}").matches(s)
    /**
     * OR-ing in 0xFF000000 forces full alpha: "#3370FF" becomes 0xFF3370FF.
     */
    fun color(s: String) = Color(s.removePrefix("#").toLong(16) or 0xFF000000L)
    fun foreground(s: String): Color {
        val rgb = s.removePrefix("#").toLong(16)
        // For "#F5F7FA": 245*.299 + 247*.587 + 250*.114 ≈ 246.7 > 165 gives TextDark; "#3370FF"
        // gives ≈ 110 and white.
        val luminance = ((rgb shr 16) and 0xff) * .299 + ((rgb shr 8) and 0xff) * .587 + (rgb and 0xff) * .114
        return if (luminance > 165) TextDark else Color.White
    }
}
