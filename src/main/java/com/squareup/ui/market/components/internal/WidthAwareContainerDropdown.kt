/*
 * Measures the field's width into state and, while the state is Open, draws a popup sized to that
 * width so the list lines up with the field. The outer Box is both the measured node and the
 * popup's anchor. A position provider puts the popup's top-left corner at the anchor's left edge,
 * at either its bottom or its top. Dismissal runs the close callback before the optional dismissed
 * one.
 */
package com.squareup.ui.market.components.internal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import com.squareup.ui.market.components.MarketPopoverType
import com.squareup.ui.market.core.theme.styles.ModalsPopoverStyle
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor

enum class DropdownState { Open, Closed }

/**
 * Shows [content] and, while [state] is open, [dropdownContent] as wide as it: under it, or over
 * it for a [MarketPopoverType.SHEET]. A click outside the dropdown calls [onClose], then
 * [onDropdownDismissed]. [onToggle] is not called here: the caller opens it again from the
 * field's own presses.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun WidthAwareContainerDropdown(
  state: DropdownState,
  onToggle: () -> Unit,
  onClose: () -> Unit,
  dropdownContent: @Composable (PaddingValues) -> Unit,
  modifier: Modifier = Modifier,
  onDropdownDismissed: (() -> Unit)? = null,
  popoverType: MarketPopoverType = MarketPopoverType.COMBOBOX,
  popoverStyle: ModalsPopoverStyle,
  content: @Composable () -> Unit,
) {
  var width by remember { mutableIntStateOf(0) }
  // onSizeChanged follows the caller's modifier, so it reports the Box's own size and leaves out
  // any padding the caller puts outside it.
  Box(modifier.onSizeChanged { width = it.width }) {
    content()
    if (state == DropdownState.Open) {
      // Keyed on the type, so recompositions keep the same provider and only a change of popover
      // type makes a new one.
      val positionProvider = remember(popoverType) { DropdownPositionProvider(popoverType == MarketPopoverType.SHEET) }
      Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = {
          onClose()
          onDropdownDismissed?.invoke()
        },
      ) {
        // Turns pixels into dp at the current density: a 720-px field at density 2 gives a 360-dp
        // dropdown.
        Box(Modifier.width(with(LocalDensity.current) { width.toDp() }).background(popoverStyle.background.toComposeColor())) {
          dropdownContent(PaddingValues(popoverStyle.padding.toComposeDp()))
        }
      }
    }
  }
}

/**
 * Reads only the anchor bounds. The popup starts at the anchor's left edge and, over the anchor,
 * at its top, or else just below it.
 */
private class DropdownPositionProvider(private val overAnchor: Boolean) : PopupPositionProvider {
  override fun calculatePosition(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize,
  ): IntOffset = IntOffset(anchorBounds.left, if (overAnchor) anchorBounds.top else anchorBounds.bottom)
}
