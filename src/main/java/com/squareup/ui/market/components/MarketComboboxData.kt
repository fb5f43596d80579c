package com.squareup.ui.market.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import com.squareup.ui.market.core.theme.styles.MarketComboboxStyle
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.market.text.TextValue
import com.squareup.ui.market.text.toComposeTextStyle

/** How a combobox's dropdown shows: under the field, or as a sheet over it that repeats the field. */
enum class MarketPopoverType { COMBOBOX, SHEET }

/** An entry of a combobox's dropdown, which counts as [count] options. */
sealed class OptionData {
  abstract val count: Int

  @Composable
  abstract fun Content(isLast: Boolean, query: TextFieldValue, style: MarketComboboxStyle)

  /** An option showing [value], over a divider unless it is the last; choosing it calls [action]. */
  class TextOption(val value: TextValue, val action: () -> Unit) : OptionData() {
    override val count: Int get() = 1

    @Composable
    override fun Content(isLast: Boolean, query: TextFieldValue, style: MarketComboboxStyle) {
      val fieldStyle = style.searchFieldStyle
      Column(Modifier.fillMaxWidth().clickable(onClick = action)) {
        BasicText(
          value.evaluate(),
          Modifier.padding(fieldStyle.padding.toComposeDp()),
          fieldStyle.textStyle.textStyle.toComposeTextStyle(
            fieldStyle.textStyle.colors.colorFor(android.R.attr.state_enabled).toComposeColor(),
          ),
        )
        if (!isLast) {
          Box(
            Modifier.fillMaxWidth().height(fieldStyle.borderWidth.toComposeDp())
              .background(fieldStyle.borderColors.colorFor(android.R.attr.state_enabled).toComposeColor()),
          )
        }
      }
    }
  }
}

/** A tag shown before a combobox's query; [onClick] is called on a click, or on a backspace once it is focused. */
sealed class TagData {
  abstract val onClick: () -> Unit

  @Composable
  abstract fun Content(style: MarketComboboxStyle, isFocused: Boolean)

  class Tag(val text: String, override val onClick: () -> Unit, val contentDescription: String) : TagData() {
    @Composable
    override fun Content(style: MarketComboboxStyle, isFocused: Boolean) {
      val fieldStyle = style.searchFieldStyle
      val states = if (isFocused) intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused)
      else intArrayOf(android.R.attr.state_enabled)
      BasicText(
        text,
        Modifier
          .clickable(onClick = onClick)
          .semantics { this.contentDescription = this@Tag.contentDescription }
          .border(fieldStyle.borderWidth.toComposeDp(), fieldStyle.borderColors.colorFor(*states).toComposeColor())
          .padding(style.tagHorizontalSpacing.toComposeDp()),
        fieldStyle.textStyle.textStyle.toComposeTextStyle(fieldStyle.textStyle.colors.colorFor(*states).toComposeColor()),
      )
    }
  }
}
