package com.squareup.util

import android.view.View
import android.view.ViewParent

object Views {
  /** The parents of [view], nearest first, up to the root of its tree. */
  fun getParents(view: View): Sequence<ViewParent> = generateSequence(view.parent) { it.parent }
}
