package com.squareup.marketscreen.compose.images

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.squareup.ui.market.core.components.properties.Accessory

/** One catalog item to preview as an accessory. */
data class CatalogImagePreviewData(val model: CatalogImageAccessoryModel)

/** Catalog items without an image: initials on the default, a light and a dark colour, in each size. */
class CatalogImagePreviewProvider : PreviewParameterProvider<CatalogImagePreviewData> {
  override val values: Sequence<CatalogImagePreviewData> =
    Accessory.Size.entries.asSequence().flatMap { size ->
      listOf(null, "FFD700", "1A237E").map { color ->
        CatalogImagePreviewData(CatalogImageAccessoryModel("AB", imageUrl = null, size, color))
      }
    }
}
