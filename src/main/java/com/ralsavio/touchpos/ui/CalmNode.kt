/*
 * Draws a faint white overlay over its content while pressed and keeps it at least 120 ms.
 * onAttach tracks held presses from the source, show records the start time, and hideSoon waits
 * out the rest before clearing.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CalmNode(private val source: InteractionSource) : Modifier.Node(), DrawModifierNode {
    private var lit = false
    private var shownAt = 0L
    /**
     * The overlay clears only once this is empty, so overlapping presses keep it lit.
     */
    private val presses = mutableListOf<PressInteraction.Press>()

    override fun onAttach() {
        coroutineScope.launch {
            source.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> { presses += interaction; show(true) }
                    is PressInteraction.Release -> { presses -= interaction.press; if (presses.isEmpty()) hideSoon() }
                    is PressInteraction.Cancel -> { presses -= interaction.press; if (presses.isEmpty()) hideSoon() }
                }
            }
        }
    }

    private fun show(on: Boolean) {
        if (on) shownAt = System.currentTimeMillis()
        // Redraws only when the lit state actually changes.
        if (lit != on) { lit = on; invalidateDraw() }
    }

    // En az 120ms parlasın.
    private fun hideSoon() {
        coroutineScope.launch {
            // E.g. released 50 ms after showing: 120 - 50 leaves a 70 ms wait.
            val left = 120 - (System.currentTimeMillis() - shownAt)
            if (left > 0) delay(left)
            // Re-checked after the wait because a new press may have arrived meanwhile.
            if (presses.isEmpty()) show(false)
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        if (lit) drawRect(Color.White.copy(alpha = 0.14f))
    }
}
