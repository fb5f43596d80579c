// Stand-in for the maker's "Mosaic" view-model framework: drawable models that build real Android
// drawables. Only the members this project calls.
package com.squareup.ui.mosaic.core

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import com.squareup.ui.model.resources.ColorModel

/** Makes a drawable for a context. */
fun interface DrawableModel {
  fun toDrawable(context: Context): Drawable
}

/** Where a drawable builder puts the [drawable] model it makes. */
open class DrawableModelContext {
  var drawable: DrawableModel? = null
}

/** The drawable that [block] builds, tinted [color]. */
fun DrawableModelContext.tinted(color: ColorModel, block: DrawableModelContext.() -> Unit) {
  val inner = checkNotNull(DrawableModelContext().apply(block).drawable) { "tinted built no drawable." }
  drawable = DrawableModel { context ->
    inner.toDrawable(context).mutate().apply { setTint(color.toColorInt(context)) }
  }
}

/** The animated drawable resource [id], started at once when [autoStart], and looping when [repeat]. */
fun DrawableModelContext.animated(@DrawableRes id: Int, autoStart: Boolean, repeat: Boolean) {
  drawable = DrawableModel { context ->
    checkNotNull(context.getDrawable(id)).apply {
      if (this is AnimationDrawable) isOneShot = !repeat
      if (autoStart && this is Animatable) start()
    }
  }
}
