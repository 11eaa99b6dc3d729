/*
 * Each invocation sets the shared percent state to false.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class PercentModeOff(
    private val percent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { percent.value = false }
}
