/*
 * Builds Market text inputs on top of BasicTextField. There is a styled one-line field, a labelled
 * variant that can reformat each edit, and a search field that forwards to the styled field. There
 * is also a container that shows an error under a field and shares it through a composition local,
 * and a dropdown chevron. Each styled part turns its current enabled, focused and error flags into
 * an Android state array. It then asks the style's state colours for the matching colour, so one
 * style gives different colours as the field changes.
 */
package com.squareup.ui.market.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.input.TextFieldValue
import com.squareup.ui.market.components.defaults.KeyboardDefaults
import com.squareup.ui.market.components.internal.DropdownState
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.MarketFieldContainerStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketSearchFieldStyle
import com.squareup.ui.market.core.theme.styles.MarketTextFieldStyle
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.market.text.toComposeTextStyle
import com.squareup.ui.model.resources.States

/** The error text of the [MarketFieldContainer] around a field, or null when it shows none. */
val LocalMarketFieldContainerErrorText = compositionLocalOf<String?> { null }

/**
 * A one-line text field. [label] shows while it is empty. [trailingAccessory] is another name for
 * [trailingIcon].
 */
@Composable
fun MarketTextField(
  value: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  label: String,
  modifier: Modifier = Modifier,
  leadingIcon: (@Composable () -> Unit)? = null,
  trailingIcon: (@Composable () -> Unit)? = null,
  enabled: Boolean = true,
  isError: Boolean = false,
  keyboardOptions: KeyboardOptions = KeyboardDefaults.options(),
  keyboardActions: KeyboardActions = KeyboardActions.Default,
  readOnly: Boolean = false,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  style: MarketTextFieldStyle = MarketContext.marketStylesheet().fieldStyles.textFieldStyle,
  trailingAccessory: (@Composable () -> Unit)? = trailingIcon,
) {
  // Focus is read from the interaction source, so a caller passing its own source sees the same
  // focus that the border and colours react to.
  val isFocused by interactionSource.collectIsFocusedAsState()
  // Only the flags that hold go in, in this order. An enabled, focused field with an error gives
  // [enabled, focused, ERROR]; a disabled, unfocused field with no error gives an empty array.
  val states = listOfNotNull(
    android.R.attr.state_enabled.takeIf { enabled },
    android.R.attr.state_focused.takeIf { isFocused },
    States.ERROR.takeIf { isError },
  ).toIntArray()
  // The same padding sits inside the border and between the leading icon, the text and the
  // trailing part.
  val padding = style.padding.toComposeDp()
  BasicTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    enabled = enabled,
    readOnly = readOnly,
    textStyle = style.textStyle.toComposeTextStyle(*states),
    keyboardOptions = keyboardOptions,
    keyboardActions = keyboardActions,
    singleLine = true,
    interactionSource = interactionSource,
    decorationBox = { innerTextField ->
      Row(
        Modifier
          .border(style.borderWidth.toComposeDp(), style.borderColors.colorFor(*states).toComposeColor())
          .padding(padding),
        horizontalArrangement = Arrangement.spacedBy(padding),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        leadingIcon?.invoke()
        Box(Modifier.weight(1f)) {
          // The label acts as a placeholder. It shows only while the text is empty and sits under
          // the inner field in the same box, so it disappears once any character is typed.
          if (value.text.isEmpty()) BasicText(label, style = style.labelStyle.toComposeTextStyle(*states))
          innerTextField()
        }
        // [trailingIcon] is drawn only through the default of [trailingAccessory]. When both are
        // passed, only [trailingAccessory] is drawn.
        trailingAccessory?.invoke()
      }
    },
  )
}

/** A [MarketTextField] under a [fieldLabel], whose edits pass through [textFormatter] first. */
@Composable
fun MarketTextField(
  fieldLabel: String,
  textFieldValue: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  keyboardOptions: KeyboardOptions = KeyboardDefaults.options(),
  textFormatter: ((TextFieldValue) -> TextFieldValue)? = null,
) {
  // The formatter runs on every edit before [onValueChange] sees it. With no formatter, the edit
  // passes through unchanged. Label, keyboard options and the change callback are the only
  // settings passed on; the rest keep their defaults.
  MarketTextField(
    value = textFieldValue,
    onValueChange = { onValueChange(textFormatter?.invoke(it) ?: it) },
    label = fieldLabel,
    keyboardOptions = keyboardOptions,
  )
}

/**
 * A search field: a text field with a [leading] slot, whose keyboard's search key calls
 * [onSearchKeyPress] unless [keyboardActions] are given. It has no active mode, so it draws no
 * back arrow or cancel button for [onBackArrowPress] and [onCancelPressed].
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun MarketSearchField(
  value: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  modifier: Modifier,
  leading: (@Composable () -> Unit)?,
  onSearchKeyPress: (() -> Unit)?,
  enabled: Boolean,
  label: String,
  onBackArrowPress: (() -> Unit)?,
  onCancelPressed: (() -> Unit)?,
  allowActiveMode: Boolean,
  keyboardActions: KeyboardActions?,
  keyboardOptions: KeyboardOptions,
  suggestionsEnabled: Boolean?,
  readOnly: Boolean,
  interactionSource: MutableInteractionSource,
  style: MarketSearchFieldStyle,
) {
  // When [suggestionsEnabled] is set, it overrides autocorrect in [keyboardOptions]; when it is
  // null, the options pass as given. Any given [keyboardActions] replace the default, and
  // [onSearchKeyPress] is then never called.
  MarketTextField(
    value = value,
    onValueChange = onValueChange,
    label = label,
    modifier = modifier,
    leadingIcon = leading,
    enabled = enabled,
    keyboardOptions = suggestionsEnabled?.let { keyboardOptions.copy(autoCorrectEnabled = it) } ?: keyboardOptions,
    keyboardActions = keyboardActions ?: KeyboardActions(onSearch = { onSearchKeyPress?.invoke() }),
    readOnly = readOnly,
    interactionSource = interactionSource,
    style = style,
  )
}

/** A field with its [errorMessage] under it; the field reads it as [LocalMarketFieldContainerErrorText]. */
@Composable
fun MarketFieldContainer(
  modifier: Modifier = Modifier,
  errorMessage: String? = null,
  style: MarketFieldContainerStyle = MarketContext.marketStylesheet().fieldContainerStyle,
  content: @Composable () -> Unit,
) {
  Column(modifier) {
    // The error is provided only to [content]. The error text drawn under it sits outside the
    // provider.
    CompositionLocalProvider(LocalMarketFieldContainerErrorText provides errorMessage, content = content)
    if (errorMessage != null) {
      BasicText(errorMessage, style = style.errorStyle.labelStyle.toComposeTextStyle(android.R.attr.state_enabled))
    }
  }
}

/**
 * A chevron that points down while the dropdown is closed and up while it is open. A press on it
 * reaches the field's [interactionSource].
 */
@Composable
fun DropdownChevron(state: DropdownState, interactionSource: MutableInteractionSource, enabled: Boolean) {
  val style = MarketContext.marketStylesheet().fieldStyles.selectFieldStyle.textStyle
  // A disabled chevron looks up its colour without the enabled state.
  val color = style.colors.colorFor(if (enabled) android.R.attr.state_enabled else 0).toComposeColor()
  // The chevron is a square as tall as one line of the select field's text.
  val chevronSize = style.textStyle.lineHeight.height.toComposeDp()
  // The click handler does nothing and shows no indication. A press still emits interactions on
  // [interactionSource], which the field shares, so pressing the chevron reaches the field.
  Canvas(Modifier.size(chevronSize).clickable(interactionSource, indication = null, enabled = enabled) {}) {
    // When open, the tip is at the top (y = 0) and the base runs along the bottom, so the chevron
    // points up; when closed, the two swap. For example, an open 24 px square draws the triangle
    // (0,24), (24,24), (12,0).
    val (tip, base) = if (state == DropdownState.Open) 0f to size.height else size.height to 0f
    drawPath(
      Path().apply {
        moveTo(0f, base)
        lineTo(size.width, base)
        lineTo(size.width / 2, tip)
        close()
      },
      color,
    )
  }
}

/**
 * Picks the text colour for [states] from the label style's state colours and applies it to the
 * label's text style. The field text, the placeholder label and the error text here are all
 * coloured this way.
 */
@Composable
internal fun MarketLabelStyle.toComposeTextStyle(vararg states: Int) =
  textStyle.toComposeTextStyle(colors.colorFor(*states).toComposeColor())
