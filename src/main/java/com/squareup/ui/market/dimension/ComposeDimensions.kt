package com.squareup.ui.market.dimension

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.FixedDimen
import kotlin.math.round

/** This dimension in Compose's dp; a scale-independent one follows the font scale. */
@Composable
fun DimenModel.toComposeDp(): Dp = with(LocalDensity.current) { toPx(this).toDp() }

/** This dimension as a Compose text size. */
@Composable
internal fun DimenModel.toComposeSp(): TextUnit = with(LocalDensity.current) { toPx(this).toSp() }

/** [dimen] in whole pixels of [density]. */
@Suppress("UNUSED_PARAMETER")
fun roundToComposePx(dimen: DimenModel, density: Density, resources: Resources): Float = round(dimen.toPx(density))

private fun DimenModel.toPx(density: Density): Float = with(density) {
  val dimen = this@toPx as? FixedDimen ?: error("Not a fixed dimension: ${this@toPx}")
  if (dimen.unit == FixedDimen.Unit.SP) dimen.value.sp.toPx() else dimen.value.dp.toPx()
}
