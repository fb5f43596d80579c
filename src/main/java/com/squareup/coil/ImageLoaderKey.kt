package com.squareup.coil

import coil3.ImageLoader
import com.squareup.workflow1.ui.ViewEnvironmentKey

/** The [ImageLoader] that a [com.squareup.workflow1.ui.ViewEnvironment] hands to what it shows; none by default. */
object ImageLoaderKey : ViewEnvironmentKey<ImageLoader?>() {
  override val default: ImageLoader? = null
}
