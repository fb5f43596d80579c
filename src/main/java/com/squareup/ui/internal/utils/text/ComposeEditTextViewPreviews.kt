/*
 * Shows EditText in two previews: one with a SnapshotStateEditable built with no argument, and one
 * seeded with "Hello world!". Both get a 1.dp black border.
 */
package com.squareup.ui.internal.utils.text

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun EditTextEmptyPreview() {
    // remember keeps the same state object across recompositions, so typed edits are not lost when
    // the preview redraws.
    val text = remember { SnapshotStateEditable() }
    EditText(
        state = text,
        modifier = Modifier.border(1.dp, Color.Black)
    )
}

@Composable
internal fun EditTextHelloWorldPreview() {
    val text = remember { SnapshotStateEditable("Hello world!") }
    EditText(
        state = text,
        modifier = Modifier.border(1.dp, Color.Black)
    )
}
