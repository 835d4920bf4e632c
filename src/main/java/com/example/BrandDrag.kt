/*
 * Lets the user drag the brand position by touch. The new position goes into the view model's
 * brandX and brandY state, and generateFeaturedImage is called after each movement event.
 */
package com.example

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.ui.SeoViewModel

internal suspend fun PointerInputScope.dragBrand(
    viewModel: SeoViewModel,
    context: Context
) {
    // dragAmount is only the change since the previous event, so it is added to the stored
    // position rather than replacing it.
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Positions are fractions of the input area, clamped to it.
        val newX = (viewModel.brandX.value + dragAmount.x / size.width).coerceIn(0f, 1f)
        val newY = (viewModel.brandY.value + dragAmount.y / size.height).coerceIn(0f, 1f)
        viewModel.brandX.value = newX
        viewModel.brandY.value = newY
        viewModel.generateFeaturedImage(context)
    }
}
