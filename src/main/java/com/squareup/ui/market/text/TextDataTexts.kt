package com.squareup.ui.market.text

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.squareup.textdata.TextData

/** This text, resolved against the resources of the composition's context. */
@Composable
fun TextData<*>.evaluate(): String = evaluate(LocalContext.current).toString()

/** The values a [phrase] puts in place of its `{key}` placeholders. */
class PhraseValues internal constructor() {
  internal val values = HashMap<String, CharSequence>()

  fun with(key: String, value: CharSequence) {
    values[key] = value
  }
}

/** This pattern with each `{key}` placeholder replaced by the value that [block] gives it by `with(key, value)`. */
@Suppress("UNUSED_PARAMETER")
fun String.phrase(context: Context, block: PhraseValues.() -> Unit): String =
  TextData.fillPlaceholders(this, PhraseValues().apply(block).values::get)
