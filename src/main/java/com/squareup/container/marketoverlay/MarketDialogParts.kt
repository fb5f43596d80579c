package com.squareup.container.marketoverlay

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.TextFieldValue
import com.squareup.ui.market.components.dialog.MarketButtonData
import com.squareup.ui.market.components.defaults.KeyboardDefaults
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.text.TextValue
import com.squareup.ui.model.resources.TextModel

/**
 * The text field of a [MarketDialogBody]: its [label], its value, what to do with each edit, and a
 * [textFormatter] that reshapes each edit first.
 */
data class MarketDialogTextField(
  val label: TextModel<String>,
  val textFieldValue: TextFieldValue,
  val onValueUpdated: (TextFieldValue) -> Unit,
  val keyboardOptions: KeyboardOptions = KeyboardDefaults.options(),
  val textFormatter: ((TextFieldValue) -> TextFieldValue)? = null,
)

/** A button of a [MarketDialogBody]; at most one of a dialog's buttons is [Button.Variant.DESTRUCTIVE]. */
data class MarketDialogButton(
  val text: TextValue,
  val onClick: () -> Unit,
  val variant: Button.Variant = Button.Variant.NORMAL,
)

/** The rank a dialog gives a button, which picks its look. */
enum class MarketDialogButtonTypes { PRIMARY, SECONDARY }

/** What a tap, a long press or a double tap anywhere on a dialog does. */
data class MarketDialogTapGestures(
  val onTap: (() -> Unit)? = null,
  val onLongPress: (() -> Unit)? = null,
  val onDoubleTap: (() -> Unit)? = null,
)

/** This button as [type] in the button group style of [stylesheet]; a destructive one has the destructive look. */
fun MarketDialogButton.toButtonData(type: MarketDialogButtonTypes, stylesheet: MarketStylesheet): MarketButtonData {
  val style = stylesheet.buttonGroupStyle
  val look = when {
    variant == Button.Variant.DESTRUCTIVE -> style.destructiveButton
    type == MarketDialogButtonTypes.PRIMARY -> style.primaryButton
    else -> style.secondaryButton
  }
  return MarketButtonData(text, look, onClick)
}
