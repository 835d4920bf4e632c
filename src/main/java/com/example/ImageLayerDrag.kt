/*
 * Moves a custom image layer by dragging. The position is stored on the layer object itself, and
 * generateFeaturedImage is then called on the view model.
 */
package com.example

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.ui.CustomImageLayer
import com.example.ui.SeoViewModel

internal suspend fun PointerInputScope.dragImageLayer(
    imgLayer: CustomImageLayer,
    viewModel: SeoViewModel,
    context: Context
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Positions are fractions of the input area, clamped to it.
        val newX = (imgLayer.x + dragAmount.x / size.width).coerceIn(0f, 1f)
        // For a 1000 by 500 px area, x at 0.5 and a 100 px rightward drag gives 0.5 + 0.1 = 0.6. A
        // drag past the edge stops at 1.
        val newY = (imgLayer.y + dragAmount.y / size.height).coerceIn(0f, 1f)
        imgLayer.x = newX
        imgLayer.y = newY
        viewModel.generateFeaturedImage(context)
    }
}
