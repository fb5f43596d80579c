package com.squareup.ui.internal.utils.animations

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import androidx.dynamicanimation.animation.FloatValueHolder

/**
 * Starts a fling from [startValue] up to [endValue] at [velocity] (units per second, positive),
 * reporting each frame's value to [listener], and returns the running animation.
 *
 * The friction is chosen so that the fling would carry twice the distance, and [endValue] is its
 * bound: it slows down on the way and always stops exactly at [endValue].
 */
fun startFlingAnimationWith(
  velocity: Float,
  startValue: Int,
  endValue: Int,
  listener: DynamicAnimation.OnAnimationUpdateListener,
): DynamicAnimation<*> {
  // A fling with friction f covers velocity / (4.2 f) in all.
  val distance = (endValue - startValue).coerceAtLeast(1)
  return FlingAnimation(FloatValueHolder(startValue.toFloat()))
    .setStartVelocity(velocity)
    .setMinValue(startValue.toFloat())
    .setMaxValue(endValue.toFloat())
    .setFriction(velocity / (2 * 4.2f * distance))
    .addUpdateListener(listener)
    .apply { start() }
}
