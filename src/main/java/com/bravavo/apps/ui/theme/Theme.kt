package com.bravavo.apps.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Material colours from the saved ThemeSettings (background and menu colour) and Color.kt. The
 * settings are snapshot state, so a theme change recolours the app at once.
 */
@Composable
fun LaowuCoffeeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = ThemeSettings.color(ThemeSettings.menu),
            onPrimary = ThemeSettings.foreground(ThemeSettings.menu),
            secondary = CoffeeMedium,
            background = ThemeSettings.color(ThemeSettings.background),
            onBackground = ThemeSettings.foreground(ThemeSettings.background),
            surface = CreamWhite,
            onSurface = TextDark,
            surfaceVariant = WarmGray,
            onSurfaceVariant = TextBrown,
            primaryContainer = GoldLight,
            outlineVariant = Gold,
            error = ErrorRed,
        ),
        content = content,
    )
}
