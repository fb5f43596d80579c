package com.squareup.ui.market.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role

/** A button showing only the [icon] it paints; [contentDescription] is read out. */
@Composable
fun MarketIconButton(
  onClick: () -> Unit,
  contentDescription: String,
  modifier: Modifier = Modifier,
  icon: @Composable () -> Painter,
) {
  Image(icon(), contentDescription, modifier.clickable(role = Role.Button, onClick = onClick))
}
