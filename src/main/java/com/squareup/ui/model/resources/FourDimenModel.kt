package com.squareup.ui.model.resources

import android.content.Context
import android.view.View

/**
 * Dimensions of four sides, such as a padding: [Relative] ones name the sides start and end (which
 * mirror in right-to-left layouts), [Absolute] ones left and right. A side not given is 0.
 */
sealed class FourDimenModel {
  abstract val top: DimenModel
  abstract val bottom: DimenModel

  /** The left side in [context]'s layout direction. */
  fun left(context: Context): DimenModel = when (this) {
    is Relative -> if (context.isRightToLeft()) end else start
    is Absolute -> left
  }

  /** The right side in [context]'s layout direction. */
  fun right(context: Context): DimenModel = when (this) {
    is Relative -> if (context.isRightToLeft()) start else end
    is Absolute -> right
  }

  private fun Context.isRightToLeft() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

  data class Relative(
    val start: DimenModel,
    override val top: DimenModel,
    val end: DimenModel,
    override val bottom: DimenModel,
  ) : FourDimenModel()

  data class Absolute(
    val left: DimenModel,
    override val top: DimenModel,
    val right: DimenModel,
    override val bottom: DimenModel,
  ) : FourDimenModel()

  companion object {
    private val NONE: DimenModel = 0.mdp

    /** [all] on every side. */
    fun of(all: DimenModel): FourDimenModel = Relative(all, all, all, all)

    /** [horizontal] on the start and end, [vertical] on the top and bottom. */
    fun of(horizontal: DimenModel = NONE, vertical: DimenModel = NONE): FourDimenModel =
      Relative(horizontal, vertical, horizontal, vertical)

    fun of(
      start: DimenModel = NONE,
      top: DimenModel = NONE,
      end: DimenModel = NONE,
      bottom: DimenModel = NONE,
    ): FourDimenModel = Relative(start, top, end, bottom)

    fun relative(start: DimenModel, top: DimenModel, end: DimenModel, bottom: DimenModel): FourDimenModel =
      of(start, top, end, bottom)

    fun absolute(
      left: DimenModel = NONE,
      top: DimenModel = NONE,
      right: DimenModel = NONE,
      bottom: DimenModel = NONE,
    ): FourDimenModel = Absolute(left, top, right, bottom)
  }
}
