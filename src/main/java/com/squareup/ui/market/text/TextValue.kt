package com.squareup.ui.market.text

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString

/** A text to show: given as it is, or as a string resource that is read where it is shown. */
data class TextValue(private val text: CharSequence?, private val id: Int = 0) {
  constructor(@StringRes id: Int) : this(null, id)

  @Composable
  fun evaluate(): AnnotatedString = when (text) {
    null -> AnnotatedString(stringResource(id))
    is AnnotatedString -> text
    else -> AnnotatedString(text.toString())
  }
}
