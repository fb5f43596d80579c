package com.squareup.ui.market.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor

/** The role of a button in a [MarketButtonGroup], which decides its look. */
enum class MarketButtonGroupRole { primary, secondary }

/**
 * The buttons of a [MarketButtonGroup], added by [Button] inside [must] (buttons the group needs)
 * and [optional] (buttons it may spare). The group shows both kinds, in the order they are added.
 */
class MarketButtonGroupScope internal constructor() {
  internal val buttons = mutableListOf<GroupButton>()

  fun must(block: MarketButtonGroupScope.() -> Unit) = block()

  fun optional(block: MarketButtonGroupScope.() -> Unit) = block()

  fun Button(text: String, buttonGroupRole: MarketButtonGroupRole, onTap: () -> Unit) {
    buttons += GroupButton(text, buttonGroupRole, onTap)
  }

  internal class GroupButton(val text: String, val role: MarketButtonGroupRole, val onTap: () -> Unit)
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
  val group = MarketButtonGroupScope().apply(buttons)
  val shape = RoundedCornerShape(style.cornerRadius.toComposeDp())
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(style.spacing.toComposeDp())) {
    group.buttons.forEach { button ->
      val look = when (button.role) {
        MarketButtonGroupRole.primary -> style.primaryButton
        MarketButtonGroupRole.secondary -> style.secondaryButton
      }
      val width = when (arrangement) {
        MarketButtonGroup.RowArrangement.fill -> Modifier.weight(1f)
      }
      Box(
        width
          .clip(shape)
          .background(look.background.colorFor(android.R.attr.state_enabled).toComposeColor())
          .clickable(role = Role.Button, onClick = button.onTap)
          .padding(style.padding.toComposeDp()),
        contentAlignment = Alignment.Center,
      ) {
        MarketLabel(button.text, style = look.label)
      }
    }
  }
}
