/*
 * Previews EditText in several setups: seeded and unseeded state, disabled, read-only, and wrapped
 * by a custom decorator. Each preview keeps its text in a remembered SnapshotStateEditable. Each
 * passes a 1.dp black border, which shows the field's bounds even when it holds no text.
 */
package com.squareup.ui.internal.utils.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun EditTextPlainPreview() {
  // remember ties one state object to this preview, so it survives recomposition instead of being
  // rebuilt from the seed text.
  val text = remember { SnapshotStateEditable("Hello world!") }
  EditText(
    state = text,
    modifier = Modifier.border(1.dp, Color.Black),
  )
}

@Composable
internal fun EditTextEmptyNoBorderPreview() {
  val text = remember { SnapshotStateEditable() }
  EditText(
    state = text,
    modifier = Modifier.border(1.dp, Color.Black)
  )
}

@Composable
internal fun EditTextHelloWorldSecondPreview() {
  val text = remember { SnapshotStateEditable("Hello world!") }
  EditText(
    state = text,
    modifier = Modifier.border(1.dp, Color.Black)
  )
}

@Composable
internal fun EditTextHelloWorldThirdPreview() {
  val text = remember { SnapshotStateEditable("Hello world!") }
  // Only this preview passes enabled = false; the others leave enabled unset.
  EditText(
    state = text,
    modifier = Modifier.border(1.dp, Color.Black),
    enabled = false
  )
}

@Composable
internal fun EditTextHelloWorldReadOnlyPreview() {
  val text = remember { SnapshotStateEditable("Hello world!") }
  // Only this preview passes readOnly = true.
  EditText(
    state = text,
    readOnly = true,
    modifier = Modifier.border(1.dp, Color.Black)
  )
}

@Composable
internal fun EditTextDecoratedPreview() {
  val text = remember { SnapshotStateEditable("Hello world!") }
  EditText(
    state = text,
    modifier = Modifier.border(1.dp, Color.Black),
    decorator = { innerField ->
      // Surrounds the inner field with text above and below on a tinted background.
      Column(Modifier.background(Color.Cyan.copy(alpha = 0.2F))) {
        BasicText(text = "This is a decoration box")
        // The decorator receives the field as innerField and chooses where it appears; here it is
        // the middle child of the Column, between the two labels.
        innerField()
        BasicText(text = "This is a decoration box")
      }
    }
  )
}
