/*
 * Builds dialog content as three slots, header, body and buttons, stacked in a padded column with
 * a fixed gap between them. MarketDialogContent fills the slots from plain data using default
 * parts that read their styles from the current stylesheet. Callers of the scaffold can pass their
 * own slot content instead. That content runs with MarketDialogContentScope as its receiver, so
 * the default parts stay in reach and can be mixed with custom ones.
 */
package com.squareup.ui.market.components.dialog

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import com.squareup.ui.market.components.LoadingState
import com.squareup.ui.market.components.MarketButtonGroup
import com.squareup.ui.market.components.MarketButtonGroupScope
import com.squareup.ui.market.components.MarketButtonRow
import com.squareup.ui.market.components.MarketLabel
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.MarketButtonGroupStyle
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.market.text.TextValue

/** A dialog button: its [text], its [look] in the button group, and what a tap on it does. */
class MarketButtonData(val text: TextValue, val look: MarketButtonGroupStyle.Button, val onClick: () -> Unit)

/** A dialog with the default header, body and buttons. */
@Composable
fun MarketDialogContent(
  headerTextValue: TextValue,
  modifier: Modifier = Modifier,
  bodyText: TextValue? = null,
  inputField: (@Composable () -> Unit)? = null,
  primaryButton: MarketButtonData? = null,
  secondaryButton: MarketButtonData? = null,
  tertiaryMarketButtonData: MarketButtonData? = null,
  loading: LoadingState? = null,
) = MarketDialogContentScaffold(
  headerSlot = { DefaultHeader(headerTextValue, loading) },
  bodySlot = { DefaultBody(bodyText, inputField) },
  buttonGroupSlot = { DefaultButtonGroup(primaryButton, secondaryButton, tertiaryMarketButtonData) },
  modifier = modifier,
)

/** A dialog of three slots, header, body and buttons, one under the other. */
@Composable
fun MarketDialogContentScaffold(
  headerSlot: @Composable MarketDialogContentScope.() -> Unit,
  bodySlot: @Composable MarketDialogContentScope.() -> Unit,
  buttonGroupSlot: @Composable MarketDialogContentScope.() -> Unit,
  modifier: Modifier = Modifier,
) {
  val style = MarketContext.marketStylesheet().dialogContentStyle
  // The padding and the gap between children both come from the dialog style. The slots are always
  // composed in header, body, buttons order.
  Column(modifier.padding(style.padding.toComposeDp()), Arrangement.spacedBy(style.spacing.toComposeDp())) {
    // Each slot is invoked on the scope object as its receiver; whatever a slot emits becomes
    // direct children of this column.
    MarketDialogContentScope.headerSlot()
    MarketDialogContentScope.bodySlot()
    MarketDialogContentScope.buttonGroupSlot()
  }
}

/** The default parts of a dialog, for its slots. */
object MarketDialogContentScope {
  /** The [headerText], with a mark that the dialog is busy when [loading] is set. */
  @Composable
  fun DefaultHeader(headerText: TextValue, loading: LoadingState?) {
    val style = MarketContext.marketStylesheet().dialogContentStyle
    Row(horizontalArrangement = Arrangement.spacedBy(style.spacing.toComposeDp()), verticalAlignment = Alignment.CenterVertically) {
      // A weight with fill = false lets a short header take only its own width. A long header
      // instead shrinks to leave room for the busy mark.
      MarketLabel(headerText, Modifier.weight(1f, fill = false), style = style.headerStyle)
      if (loading != null) {
        val color = style.loadingColor.toComposeColor()
        // The busy mark is a three-quarter arc starting at the top, and its stroke is an eighth of
        // the smaller side. For example, a 32 px mark draws a 4 px stroke. progressSemantics with
        // no arguments reports it as progress of unknown amount.
        Canvas(Modifier.size(style.loadingSize.toComposeDp()).progressSemantics()) {
          drawArc(color, startAngle = -90f, sweepAngle = 270f, useCenter = false, style = Stroke(size.minDimension / 8))
        }
      }
    }
  }

  /** The [bodyText], then the [inputField], each if given. */
  @Composable
  fun DefaultBody(bodyText: TextValue?, inputField: (@Composable () -> Unit)?) {
    // The body text and the input field are separate children of the scaffold's column, so the
    // dialog spacing also separates them.
    bodyText?.let { MarketLabel(it, style = MarketContext.marketStylesheet().dialogContentStyle.bodyStyle) }
    inputField?.invoke()
  }

  /** The buttons given, in a row that they share. */
  @Composable
  fun DefaultButtonGroup(primaryButton: MarketButtonData?, secondaryButton: MarketButtonData?, tertiaryMarketButtonData: MarketButtonData?) {
    // The buttons keep primary, secondary, tertiary order, and missing ones are dropped. Only the
    // plain text of each evaluated value is handed to the button group.
    val buttons = listOfNotNull(primaryButton, secondaryButton, tertiaryMarketButtonData)
      .map { MarketButtonGroupScope.GroupButton(it.text.evaluate().text, it.look, it.onClick) }
    // The row spans the dialog's width and uses the fill arrangement. With no buttons given, it
    // still composes with an empty list.
    MarketButtonRow(Modifier.fillMaxWidth(), MarketButtonGroup.RowArrangement.fill, MarketContext.marketStylesheet().buttonGroupStyle, buttons)
  }
}
