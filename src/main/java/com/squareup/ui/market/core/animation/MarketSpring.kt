package com.squareup.ui.market.core.animation

/** A spring an animated value settles by: its [dampingRatio] (1 does not bounce) and [stiffness]. */
data class MarketSpring(val dampingRatio: Float, val stiffness: Float) {
  companion object {
    /** A spring that does not bounce and comes within 1% of its target in [durationMillis]. */
    fun settlingIn(durationMillis: Int): MarketSpring {
      // Without bounce, (1 + wt) e^(-wt) falls to 0.01 at wt = 6.64, and the stiffness is w squared.
      val angularFrequency = 6.64f * 1000f / durationMillis
      return MarketSpring(dampingRatio = 1f, stiffness = angularFrequency * angularFrequency)
    }
  }
}
