package com.squareup.coil.fakes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil3.ImageLoader
import com.squareup.coil.ImageLoaderKey
import com.squareup.workflow1.ui.compose.LocalWorkflowEnvironment

/**
 * Shows [content] with an [ImageLoader] under [ImageLoaderKey] in its workflow environment, for
 * previews. The loader reads local files and resources; it has no network fetcher.
 */
@Composable
fun PreviewImageLoader(content: @Composable () -> Unit) {
  val context = LocalContext.current
  val imageLoader = remember(context) { ImageLoader.Builder(context).build() }
  val environment = LocalWorkflowEnvironment.current + (ImageLoaderKey to imageLoader)
  CompositionLocalProvider(LocalWorkflowEnvironment provides environment, content = content)
}
