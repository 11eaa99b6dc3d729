package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState

// Small helpers that read and write the card reader settings state used by the settings screen.
private fun cardReaderTextValue(state: MutableState<String>): String =
    state.value

private fun cardReaderFlagValue(state: MutableState<Boolean>): Boolean =
    state.value

/**
 * Assigning to state.value makes Compose recompose any composable that reads this state.
 */
private fun setCardReaderFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
