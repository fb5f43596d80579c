package com.squareup.container

import android.content.Context
import android.graphics.drawable.Drawable
import com.squareup.workflow1.ui.ViewEnvironmentKey

/** Gives containers the window background they draw behind the screens they show; an app hands it in. */
fun interface ContainerBackgroundsProvider {
  fun getWindowBackground(context: Context): Drawable?

  companion object : ViewEnvironmentKey<ContainerBackgroundsProvider?>() {
    override val default: ContainerBackgroundsProvider? = null
  }
}
