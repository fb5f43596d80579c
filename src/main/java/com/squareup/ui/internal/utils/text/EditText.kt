package com.squareup.ui.internal.utils.text

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Editable text held in snapshot state: what reads [text] follows its edits. */
class SnapshotStateEditable(initial: String = "") {
  var text: String by mutableStateOf(initial)
}

/**
 * A field that edits the text of [state]. It takes no input unless [enabled], and keeps its text
 * when [readOnly]; [decorator] draws around the field, calling `innerField` where the text goes.
 */
@Composable
fun EditText(
  state: SnapshotStateEditable,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  decorator: (@Composable (innerField: @Composable () -> Unit) -> Unit)? = null,
) {
  BasicTextField(
    value = state.text,
    onValueChange = { state.text = it },
    modifier = modifier,
    enabled = enabled,
    readOnly = readOnly,
    decorationBox = decorator ?: { innerField -> innerField() },
  )
}
