/*
 * Drags a custom text layer, writing the position onto the layer's x and y and then calling
 * generateFeaturedImage, the same steps used for image layers.
 */
package com.example

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.ui.CustomTextLayer
import com.example.ui.SeoViewModel

internal suspend fun PointerInputScope.dragTextLayer(
    layer: CustomTextLayer,
    viewModel: SeoViewModel,
    context: Context
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Positions are fractions of the input area, clamped to it.
        val newX = (layer.x + dragAmount.x / size.width).coerceIn(0f, 1f)
        val newY = (layer.y + dragAmount.y / size.height).coerceIn(0f, 1f)
        // Both coordinates come from the old values before either is written, and
        // generateFeaturedImage runs only after both are set.
        layer.x = newX
        layer.y = newY
        viewModel.generateFeaturedImage(context)
    }
}
