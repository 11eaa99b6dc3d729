package com.ralsavio.touchpos.ui

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.DelegatableNode

/**
 * Yumuşak aydınlatma — basılınca öğenin üzerine kısa (en az 120ms),
 * hafif beyaz bir örtü çizer.
 */
object CalmIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        CalmNode(interactionSource)

    /**
     * Identity equality and a fixed hash make every use compare equal, so existing nodes are
     * reused.
     */
    override fun equals(other: Any?) = other === this
    override fun hashCode() = -1
}
