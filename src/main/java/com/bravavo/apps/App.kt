package com.bravavo.apps

import androidx.compose.runtime.Composable
import com.bravavo.apps.navigation.NavGraph
import com.bravavo.apps.ui.theme.LaowuCoffeeTheme

@Composable
fun App() {
    // The theme wraps NavGraph so every screen below it shares the same theme values.
    LaowuCoffeeTheme {
        NavGraph()
    }
}
