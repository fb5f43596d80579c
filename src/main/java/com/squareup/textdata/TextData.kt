package com.squareup.textdata

import android.content.Context

/** Text to show, resolved against a context's resources when it is shown. */
fun interface TextData<out T : CharSequence> {
  fun evaluate(context: Context): T

  data class FixedText(val text: String) : TextData<String> {
    override fun evaluate(context: Context) = text
  }

  data class ResourceString(val resId: Int) : TextData<String> {
    override fun evaluate(context: Context): String = context.getString(resId)
  }

  /** A string resource whose `{key}` placeholders are filled with the [parameters] of those keys. */
  data class PhraseModel(
    val phraseRes: Int,
    val parameters: Map<String, TextData<CharSequence>>,
  ) : TextData<CharSequence> {
    constructor(phraseRes: Int, vararg parameters: Pair<String, TextData<CharSequence>>) :
      this(phraseRes, parameters.toMap())

    override fun evaluate(context: Context): CharSequence =
      fillPlaceholders(context.getString(phraseRes)) { key -> parameters[key]?.evaluate(context) }
  }

  /** Several texts shown as one list. */
  data class ListTextModel(val values: List<TextData<CharSequence>>) : TextData<CharSequence> {
    override fun evaluate(context: Context): CharSequence = values.joinToString(", ") { it.evaluate(context) }
  }

  companion object {
    val empty: TextData<String> = FixedText("")
    private val PLACEHOLDER = Regex("""\{([a-z_]+)\}""")

    /** [pattern] with each `{key}` placeholder replaced by the [value] of its key. */
    fun fillPlaceholders(pattern: String, value: (String) -> CharSequence?): String =
      PLACEHOLDER.replace(pattern) { match ->
        val key = match.groupValues[1]
        value(key) ?: error("No value for {$key}")
      }
  }
}

fun String.asTextData(): TextData<String> = TextData.FixedText(this)
