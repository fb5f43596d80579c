package com.squareup.ui.market.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.squareup.ui.model.resources.TextModel

/** This text model's text, in the context it is shown in. */
@Composable
fun TextModel<String>.evaluate(): String = evaluate(LocalContext.current)
