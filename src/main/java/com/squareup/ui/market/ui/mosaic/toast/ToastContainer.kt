package com.squareup.ui.market.ui.mosaic.toast

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnLayout
import com.squareup.ui.market.core.theme.styles.MarketToastStyle
import com.squareup.ui.model.resources.mdp
import com.squareup.ui.model.resources.toPx
import kotlin.math.roundToInt

/**
 * The view of a toast: icon, message, first button, divider and second button in a row, over a
 * progress strip as wide as the toast when there is one. The message takes the width the others leave.
 */
class ToastContainer(
  context: Context,
  private val layout: MarketToastStyle.Layout,
) : ConstraintLayout(context) {
  /** Shown between the two buttons when both are there. */
  var buttonDivider: View? = null
    set(value) {
      field = value
      arrange()
    }
  private var icon: ImageView? = null
  private var text: TextView? = null
  private var progress: ImageView? = null
  private var button1: Button? = null
  private var button2: Button? = null

  fun setIconView(view: ImageView) {
    icon = view
    arrange()
  }

  fun setTextView(view: TextView) {
    text = view
    arrange()
  }

  fun setProgress(view: ImageView?) {
    progress = view
    arrange()
  }

  fun setButton1(view: Button?) {
    button1 = view
    arrange()
  }

  fun setButton2(view: Button?) {
    button2 = view
    arrange()
  }

  /** Moves accessibility focus to the toast once it is laid out, so that it is read out. */
  fun requestAccessibilityFocusWhenReady() {
    doOnLayout { performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) }
  }

  private fun arrange() {
    removeAllViews()
    val divider = buttonDivider.takeIf { button1 != null && button2 != null }
    val row = listOfNotNull<View>(icon, text, button1, divider, button2)
    val strip = progress
    (row + listOfNotNull(strip)).forEach { if (it.id == NO_ID) it.id = generateViewId() }
    // Views up to the message hang from the start, views from the message on from the end.
    val textIndex = row.indexOfFirst { it === text }
    row.forEachIndexed { i, view ->
      val width = when (view) {
        text -> LayoutParams.MATCH_CONSTRAINT
        divider -> 1.mdp.toPx(context).roundToInt()
        else -> LayoutParams.WRAP_CONTENT
      }
      val height = if (view === divider) LayoutParams.MATCH_CONSTRAINT else LayoutParams.WRAP_CONTENT
      addView(
        view,
        LayoutParams(width, height).apply {
          topToTop = LayoutParams.PARENT_ID
          if (strip == null) bottomToBottom = LayoutParams.PARENT_ID else bottomToTop = strip.id
          if (i <= textIndex) {
            if (i == 0) startToStart = LayoutParams.PARENT_ID else startToEnd = row[i - 1].id
          }
          if (i >= textIndex) {
            if (i == row.lastIndex) endToEnd = LayoutParams.PARENT_ID else endToStart = row[i + 1].id
          }
        },
      )
    }
    if (strip != null) {
      addView(
        strip,
        LayoutParams(LayoutParams.MATCH_CONSTRAINT, layout.progressIndicatorHeight.toPx(context).roundToInt()).apply {
          startToStart = LayoutParams.PARENT_ID
          endToEnd = LayoutParams.PARENT_ID
          bottomToBottom = LayoutParams.PARENT_ID
        },
      )
    }
  }
}
