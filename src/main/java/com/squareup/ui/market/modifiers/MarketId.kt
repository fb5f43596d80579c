package com.squareup.ui.market.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Names this element for tests and automation. */
fun Modifier.marketId(id: String): Modifier = testTag(id)
