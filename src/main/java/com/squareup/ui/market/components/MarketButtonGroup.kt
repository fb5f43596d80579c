package com.squareup.ui.market.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.MarketButtonGroupStyle
import com.squareup.ui.market.core.theme.styles.MarketButtonStyle
import com.squareup.ui.market.dimension.toComposeDp

/** The role of a button in a [MarketButtonGroup], which decides its look. */
enum class MarketButtonGroupRole { primary, secondary }

/**
 * The buttons of a [MarketButtonGroup], added by [Button] inside [must] (buttons the group needs)
 * and [optional] (buttons it may spare). The group shows both kinds, in the order they are added.
 */
class MarketButtonGroupScope internal constructor(private val style: MarketButtonGroupStyle) {
  internal val buttons = mutableListOf<GroupButton>()

  fun must(block: MarketButtonGroupScope.() -> Unit) = block()

  fun optional(block: MarketButtonGroupScope.() -> Unit) = block()

  fun Button(text: String, buttonGroupRole: MarketButtonGroupRole, onTap: () -> Unit) {
    val look = when (buttonGroupRole) {
      MarketButtonGroupRole.primary -> style.primaryButton
      MarketButtonGroupRole.secondary -> style.secondaryButton
    }
    buttons += GroupButton(text, look, onTap)
  }

  internal class GroupButton(val text: String, val look: MarketButtonGroupStyle.Button, val onTap: () -> Unit)
}

object MarketButtonGroup {
  /** How the buttons share the row: with [fill], each takes an equal part of its width. */
  enum class RowArrangement { fill }
}

/** A row of the [buttons], each calling its `onTap` when clicked. */
@Composable
fun MarketButtonGroup(
  modifier: Modifier = Modifier,
  arrangement: MarketButtonGroup.RowArrangement = MarketButtonGroup.RowArrangement.fill,
  buttons: MarketButtonGroupScope.() -> Unit,
) {
  val style = MarketContext.marketStylesheet().buttonGroupStyle
  MarketButtonRow(modifier, arrangement, style, MarketButtonGroupScope(style).apply(buttons).buttons)
}

/** A row of [buttons] in the group [style], each in its own look. */
@Composable
internal fun MarketButtonRow(
  modifier: Modifier,
  arrangement: MarketButtonGroup.RowArrangement,
  style: MarketButtonGroupStyle,
  buttons: List<MarketButtonGroupScope.GroupButton>,
) {
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(style.spacing.toComposeDp())) {
    buttons.forEach { button ->
      val width = when (arrangement) {
        MarketButtonGroup.RowArrangement.fill -> Modifier.weight(1f)
      }
      MarketButton(
        button.text,
        width,
        onClick = button.onTap,
        style = MarketButtonStyle(button.look.background, button.look.label, style.padding, style.cornerRadius),
      )
    }
  }
}
