/*
 * Sends a test print by saving the merged settings, printing through PrintService and reporting
 * the outcome.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.runtime.MutableState
import com.ralsavio.touchpos.App
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.print.PrintService
import kotlinx.coroutines.CoroutineScope

internal class PrinterTestPrint(
    private val merged: () -> AppSettings,
    private val kitchen: Boolean,
    private val title: String,
    private val result: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Saving comes first because the print below reads App.settings, not merged() directly.
        App.saveSettings(merged())
        val err = PrintService.testPrint(App.settings.value, kitchen)
        // A null error from testPrint counts as success and yields a message naming the title;
        // otherwise the error text is shown.
        result.value = err ?: "Test sent to the $title."
    }
}
