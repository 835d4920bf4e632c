/*
 * Drags the source position, keeping it in the view model's sourceX and sourceY state.
 * generateFeaturedImage is called after each movement event, so it runs many times during one
 * gesture.
 */
package com.example

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.ui.SeoViewModel

internal suspend fun PointerInputScope.dragSource(
    viewModel: SeoViewModel,
    context: Context
) {
    // Consuming each change keeps parent gesture handlers from also acting on this drag.
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Positions are fractions of the input area, clamped to it.
        val newX = (viewModel.sourceX.value + dragAmount.x / size.width).coerceIn(0f, 1f)
        val newY = (viewModel.sourceY.value + dragAmount.y / size.height).coerceIn(0f, 1f)
        viewModel.sourceX.value = newX
        viewModel.sourceY.value = newY
        viewModel.generateFeaturedImage(context)
    }
}
