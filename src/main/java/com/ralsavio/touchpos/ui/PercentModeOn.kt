/*
 * Each invocation sets the shared percent state to true.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

internal class PercentModeOn(
    private val percent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { percent.value = true }
}
