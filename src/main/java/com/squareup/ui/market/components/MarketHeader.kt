package com.squareup.ui.market.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import com.squareup.ui.market.core.components.properties.Header
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.MarketHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor

object MarketHeader {
  /** What a header shows before its title. */
  sealed class LeadingAccessory {
    /** An [icon] that calls [onClick] when pressed, such as a back arrow. */
    class IconButton(val icon: Painter, val contentDescription: String?, val onClick: () -> Unit) : LeadingAccessory()
  }
}

/**
 * A screen header: the [leadingAccessory], then the [title], both in the header's stroke colour.
 * Its icons are the size of a line of its title.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun MarketHeader(
  modifier: Modifier = Modifier,
  leadingAccessory: MarketHeader.LeadingAccessory? = null,
  title: String,
  titleLayoutMode: Header.TitleLayoutMode = Header.TitleLayoutMode.COMPACT,
  style: MarketHeaderStyle = MarketContext.marketStylesheet().headerStyle,
) {
  val iconSize = style.typography.lineHeight.height.toComposeDp()
  Row(modifier, Arrangement.spacedBy(iconSize), Alignment.CenterVertically) {
    when (leadingAccessory) {
      is MarketHeader.LeadingAccessory.IconButton -> Image(
        leadingAccessory.icon,
        leadingAccessory.contentDescription,
        Modifier.size(iconSize).clickable(role = Role.Button, onClick = leadingAccessory.onClick),
        colorFilter = ColorFilter.tint(style.stroke.colorFor(android.R.attr.state_enabled).toComposeColor()),
      )
      null -> Unit
    }
    if (title.isNotEmpty()) {
      MarketLabel(title, Modifier.weight(1f), MarketLabelStyle(style.typography, style.stroke))
    }
  }
}
