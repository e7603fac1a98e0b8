/*
 * Halts the view model via stop whenever this disposable effect result is disposed.
 */
package com.bravavo.apps.ui.ai

import androidx.compose.runtime.DisposableEffectResult

import com.bravavo.apps.viewmodel.AiViewModel

internal class AiStopOnDispose(
    private val vm: AiViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.stop()
    }
}
