/*
 * Graphics-layer block that, only while dragging, moves the item vertically by the shared drag
 * offset and makes it slightly transparent.
 */
package de.jw69.todo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragGraphicsLayerAction(
    private val dragging: Boolean,
    private val dragDelta: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.apply {
            // When not dragging, nothing is set on the layer.
            if (dragging) {
                translationY = dragDelta.floatValue
                alpha = 0.92f
            }
        }
    }
}
