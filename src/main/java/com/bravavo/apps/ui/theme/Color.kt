/*
 * Defines the app palette as opaque ARGB Compose colors; whatever the Coffee and Gold names
 * suggest, those values are blues and pale blue-grays.
 */
package com.bravavo.apps.ui.theme

import androidx.compose.ui.graphics.Color

val CoffeeDark = Color(0xFF3370FF)
val CoffeeBrown = Color(0xFF245BDB)
val CoffeeMedium = Color(0xFF6C9CFF)
val GoldLight = Color(0xFFEAF0FF)
val Gold = Color(0xFFC7D7FA)
/**
 * Same value as CoffeeDark, just as LikeRed repeats ErrorRed.
 */
val GoldDark = Color(0xFF3370FF)
val CreamWhite = Color.White
val WarmGray = Color(0xFFF5F7FA)
val TextDark = Color(0xFF1F2329)
val TextBrown = Color(0xFF646A73)
val TextLight = Color(0xFF8F959E)
val TextWhite = Color.White
val ErrorRed = Color(0xFFF54A45)
val SuccessGreen = Color(0xFF00A870)
val LikeRed = Color(0xFFF54A45)
