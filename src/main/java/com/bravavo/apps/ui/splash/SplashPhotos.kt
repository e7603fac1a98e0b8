/*
 * Holds the relative resource paths of three bundled splash background JPEG images.
 */
package com.bravavo.apps.ui.splash

val splashPhotos = listOf(
    "files/splash-backgrounds/LOVE LIFE - 深圳湾万象城.jpg",
    "files/splash-backgrounds/梧桐山 - 深圳.jpg",
    "files/splash-backgrounds/维多利亚港 - 香港.jpg"
)
