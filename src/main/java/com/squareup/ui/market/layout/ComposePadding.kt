package com.squareup.ui.market.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.model.resources.FourDimenModel

/** These four sides as Compose padding; absolute sides don't mirror in right-to-left layouts. */
@Composable
fun FourDimenModel.asComposePaddingValues(): PaddingValues = when (this) {
  is FourDimenModel.Relative -> PaddingValues(start.toComposeDp(), top.toComposeDp(), end.toComposeDp(), bottom.toComposeDp())
  is FourDimenModel.Absolute ->
    PaddingValues.Absolute(left.toComposeDp(), top.toComposeDp(), right.toComposeDp(), bottom.toComposeDp())
}
