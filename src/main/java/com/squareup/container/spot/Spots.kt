package com.squareup.container.spot

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import com.squareup.container.spot.Spots.RIGHT
import com.squareup.container.spot.Spots.RIGHT_STABLE_ACTION_BAR
import com.squareup.sdk.mobilepayments.builder.R
import shadow.flow.Direction

/**
 * How a container goes from one screen to the next. A spot that skips the temporary background
 * leaves the view on top without the container's background while it moves.
 */
class Spot(private val name: String, private val skipsTemporaryBackground: Boolean = false) {
  fun skipTemporaryBackground(): Boolean = skipsTemporaryBackground

  override fun toString() = name
}

object Spots {
  /** The new screen takes the old one's place at once. */
  val HERE = Spot("HERE", skipsTemporaryBackground = true)

  /** Forward, the new screen comes in from the right and pushes the old one out; back, the reverse. */
  val RIGHT = Spot("RIGHT")

  /** As [RIGHT], while the screens' stable action bars stay where they are. */
  val RIGHT_STABLE_ACTION_BAR = Spot("RIGHT_STABLE_ACTION_BAR")
}

/** The view of a legacy screen that says which [spot] it comes in and goes out by. */
interface HasSpot {
  val spot: Spot
}

object SpotHelper {
  /** The view drawn on top while [spot] runs: the new one going forward, the old one going back. */
  @Suppress("UNUSED_PARAMETER")
  fun findTopChild(direction: Direction, newView: View, oldView: View, spot: Spot): View? =
    if (direction == Direction.FORWARD) newView else oldView

  /** The spot of the legacy screen coming in (forward) or going out (back); [RIGHT] if it names none. */
  fun whereAreWeGoing(oldView: View, newView: View, direction: Direction): Spot =
    ((if (direction == Direction.FORWARD) newView else oldView) as? HasSpot)?.spot ?: RIGHT

  /** Moves [newView] in and [oldView] out of [container] as [spot] says, then calls [onEnd]. */
  fun runAnimation(spot: Spot, container: ViewGroup, oldView: View, newView: View, direction: Direction, onEnd: () -> Unit) {
    val distance = container.width.toFloat() * if (direction == Direction.FORWARD) 1 else -1
    val stableBars = if (spot != RIGHT_STABLE_ACTION_BAR) emptyList() else {
      listOf(oldView, newView).mapNotNull { view -> view.findViewById<View>(R.id.stable_action_bar)?.let { it to view } }
    }
    ValueAnimator.ofFloat(0f, 1f).apply {
      duration = container.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
      addUpdateListener {
        newView.translationX = distance * (1 - animatedFraction)
        oldView.translationX = -distance * animatedFraction
        stableBars.forEach { (bar, screen) -> bar.translationX = -screen.translationX }
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          (listOf(oldView, newView) + stableBars.map { it.first }).forEach { it.translationX = 0f }
          onEnd()
        }
      })
      start()
    }
  }
}
