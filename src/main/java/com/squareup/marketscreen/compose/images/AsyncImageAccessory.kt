/*
 * Shows a remote image sized and clipped to a Market accessory style, and falls back to a locally
 * painted accessory when no image can be shown.
 */
package com.squareup.marketscreen.compose.images

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil3.ImageLoader
import coil3.compose.AsyncImage
import com.squareup.compose.utilities.painters.AccessoryPainterData
import com.squareup.compose.utilities.painters.rememberAccessoryPainter
import com.squareup.ui.market.core.theme.styles.MarketAccessoryStyle
import com.squareup.ui.market.dimension.toComposeDp

/**
 * An accessory showing the image at [imageModel], loaded by [imageLoader], and the accessory
 * painter of [placeholderModel] while it loads, when it fails or when there is no [imageModel].
 */
@Composable
fun AsyncImageAccessory(
  imageLoader: ImageLoader,
  modifier: Modifier = Modifier,
  placeholderModel: AccessoryPainterData?,
  imageModel: String?,
  imageContentDescription: String?,
  accessoryStyle: MarketAccessoryStyle,
) {
  // With a null placeholderModel this stays null, so the image area shows nothing while loading,
  // on error or without an imageModel.
  val placeholder = placeholderModel?.let { rememberAccessoryPainter(it, accessoryStyle) }
  // Size and corner radius both come from accessoryStyle. Crop scales the image to fill that box
  // and cuts off what overflows, so every image fills the same clipped shape.
  AsyncImage(
    model = imageModel,
    contentDescription = imageContentDescription,
    imageLoader = imageLoader,
    modifier = modifier
      .size(accessoryStyle.size.toComposeDp())
      .clip(RoundedCornerShape(accessoryStyle.cornerRadius.toComposeDp())),
    placeholder = placeholder,
    error = placeholder,
    fallback = placeholder,
    contentScale = ContentScale.Crop,
  )
}
