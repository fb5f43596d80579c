/*
 * Draws a catalog item as a Market accessory. The base style is taken from the stylesheet for the
 * model's size and recoloured with the item's placeholder colour and a contrasting text colour.
 * Initials serve as the placeholder, and the image URL is loaded when present. The file also wraps
 * the accessory as a row's leading accessory and offers a themed preview.
 */
package com.squareup.marketscreen.compose.images

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewParameter
import coil3.ImageLoader
import com.squareup.coil.ImageLoaderKey
import com.squareup.coil.fakes.PreviewImageLoader
import com.squareup.compose.utilities.painters.AccessoryPainterData
import com.squareup.ui.market.components.MarketRow
import com.squareup.ui.market.components.accessoryStyle
import com.squareup.ui.market.core.components.properties.Accessory
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.MarketAccessoryStyle
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.preview.data.preview.PreviewMarketThemes
import com.squareup.workflow1.ui.compose.LocalWorkflowEnvironment

@Composable
public fun CatalogImageAccessory(
  model: CatalogImageAccessoryModel,
  imageLoader: ImageLoader,
  imageContentDescription: String?,
  modifier: Modifier = Modifier,
) {
  val stylesheet = MarketContext.marketStylesheet()
  // The style is rebuilt only when the model or the stylesheet changes.
  val accessoryStyle =
    remember(model, stylesheet) {
      model.createStyledAccessory(stylesheet.accessoryStyle(model.size))
    }
  // A blank abbreviation gives no initials placeholder.
  val painterModel =
    if (model.abbreviation.isNotBlank()) {
      AccessoryPainterData.Initials(initials = model.abbreviation)
    } else {
      null
    }
  // A null or blank URL is passed as a null image model.
  AsyncImageAccessory(
    imageLoader = imageLoader,
    modifier = modifier,
    placeholderModel = painterModel,
    imageModel = model.imageUrl?.takeIf { it.isNotBlank() },
    imageContentDescription = imageContentDescription,
    accessoryStyle = accessoryStyle,
  )
}

/**
 * Black text on bright backgrounds and white text on the rest.
 */
private fun calculateContrastingTextColor(backgroundColor: Color): MarketColor {
  return if (isBrightColor(backgroundColor)) {
    MarketColor.BLACK
  } else {
    MarketColor.WHITE
  }
}

private fun isBrightColor(color: Color): Boolean {
  // The channels lie in 0..1 and are weighted green most and blue least. Pure red gives 0.299, so
  // it gets white text; yellow (1, 1, 0) gives 0.886, so it gets black text.
  val brightness = ((color.red * 299 + color.green * 587 + color.blue * 114) / 1000f)
  // The comparison is strict, so a brightness of exactly 0.65 counts as dark.
  return brightness > 0.65f
}

internal fun String.asMarketColor(): MarketColor? {
  // A blank string yields null rather than a failed parse.
  if (isBlank()) return null

  // Only IllegalArgumentException is turned into null; any other exception from MarketColor
  // propagates.
  return try {
    // Ensure the hex string has a # prefix
    val normalizedHex = if (!this.startsWith("#")) "#$this" else this

    // Create the MarketColor instance
    MarketColor(normalizedHex)
  } catch (e: IllegalArgumentException) {
    // If the hex string is invalid, return null
    null
  }
}

@Composable
public fun CatalogImageAccessoryModel.toLeadingAccessory(
  imageLoader: ImageLoader,
  imageContentDescription: String?,
): MarketRow.LeadingAccessory.Custom {
  // The accessory is drawn with the default Modifier.
  return MarketRow.LeadingAccessory.Custom {
    CatalogImageAccessory(this, imageLoader, imageContentDescription)
  }
}

@Composable
public fun CatalogImageAccessoryPreview(
  @PreviewParameter(CatalogImagePreviewProvider::class) data: CatalogImagePreviewData
) {
  PreviewMarketThemes {
    PreviewImageLoader {
      // The preview takes its image loader from the workflow environment under ImageLoaderKey.
      CatalogImageAccessory(
        model = data.model,
        imageLoader = LocalWorkflowEnvironment.current[ImageLoaderKey] as ImageLoader,
        imageContentDescription = "Content Description",
      )
    }
  }
}

/**
 * A catalog item as an accessory of [size]: its image at [imageUrl], or its [abbreviation] on its
 * [placeholderColor] (a hex colour such as "FF0000") while there is no image.
 */
data class CatalogImageAccessoryModel(
  val abbreviation: String,
  val imageUrl: String?,
  val size: Accessory.Size = Accessory.Size.MEDIUM,
  val placeholderColor: String? = null,
) {
  /**
   * [style] on this item's placeholder colour, with black or white initials, whichever reads on it;
   * [style] as it is when the item has no valid colour.
   */
  fun createStyledAccessory(style: MarketAccessoryStyle): MarketAccessoryStyle {
    // A null, blank or unparseable colour returns the given style untouched.
    val background = placeholderColor?.asMarketColor() ?: return style
    return style.copy(
      backgroundColor = background,
      textColor = calculateContrastingTextColor(background.toComposeColor()),
    )
  }
}
