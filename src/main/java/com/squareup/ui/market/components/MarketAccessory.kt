package com.squareup.ui.market.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.squareup.compose.utilities.painters.AccessoryPainterData
import com.squareup.compose.utilities.painters.rememberAccessoryPainter
import com.squareup.ui.market.core.theme.styles.MarketAccessoryStyle
import com.squareup.ui.market.graphics.invoke
import com.squareup.ui.market.icons.MarketIcon

/** What an accessory shows. */
sealed class Accessory {
  /** An [icon] alone. */
  data class IconOnly(val icon: MarketIcon) : Accessory()
}

/** An [accessory] drawn in [style]; [contentDescription] is read out (none if null). */
@Composable
fun MarketAccessory(
  accessory: Accessory,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  style: MarketAccessoryStyle,
) {
  val data = when (accessory) {
    is Accessory.IconOnly -> AccessoryPainterData.Icon(accessory.icon())
  }
  Image(rememberAccessoryPainter(data, style), contentDescription, modifier)
}
