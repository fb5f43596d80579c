// Stand-in for the maker's "Mosaic" view-model framework: its rectangle drawable. Only the members
// this project calls.
package com.squareup.ui.mosaic.drawables

import android.graphics.drawable.GradientDrawable
import com.squareup.ui.model.resources.ColorModel
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.mdp
import com.squareup.ui.model.resources.toPx
import com.squareup.ui.mosaic.core.DrawableModel
import com.squareup.ui.mosaic.core.DrawableModelContext
import kotlin.math.roundToInt

class RectangleModel {
  lateinit var width: DimenModel
  lateinit var height: DimenModel
  lateinit var color: ColorModel
  var cornerRadius: DimenModel = 0.mdp
}

/** A [RectangleModel.width] × [RectangleModel.height] rectangle filled with its colour. */
fun DrawableModelContext.rectangle(block: RectangleModel.() -> Unit) {
  val rectangle = RectangleModel().apply(block)
  drawable = DrawableModel { context ->
    GradientDrawable().apply {
      setColor(rectangle.color.toColorInt(context))
      cornerRadius = rectangle.cornerRadius.toPx(context)
      setSize(rectangle.width.toPx(context).roundToInt(), rectangle.height.toPx(context).roundToInt())
    }
  }
}
