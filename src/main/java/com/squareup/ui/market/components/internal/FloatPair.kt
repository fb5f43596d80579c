package com.squareup.ui.market.components.internal

import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.ui.util.lerp

/** Two floats packed in one long, e.g. the start and end edges of a tab. */
@JvmInline
value class FloatPair internal constructor(internal val packed: Long) {
  constructor(first: Float, second: Float) :
    this((first.toRawBits().toLong() shl 32) or (second.toRawBits().toLong() and 0xFFFFFFFFL))

  val first: Float get() = Float.fromBits((packed ushr 32).toInt())
  val second: Float get() = Float.fromBits(packed.toInt())

  override fun toString(): String = "FloatPair($first, $second)"

  companion object {
    val VectorConverter: TwoWayConverter<FloatPair, AnimationVector2D> =
      TwoWayConverter({ AnimationVector2D(it.first, it.second) }, { FloatPair(it.v1, it.v2) })
  }
}

/** A fixed-size array of [FloatPair]s, all (0, 0) at first (packed as 0). */
class FloatPairArray private constructor(private val values: LongArray) {
  constructor(size: Int) : this(LongArray(size))

  val size: Int get() = values.size

  operator fun get(index: Int): FloatPair = FloatPair(values[index])

  operator fun set(index: Int, value: FloatPair) {
    values[index] = value.packed
  }

  fun copyOf(): FloatPairArray = FloatPairArray(values.copyOf())

  fun contentEquals(other: FloatPairArray): Boolean = values.contentEquals(other.values)
}

/** The pair [fraction] of the way from [start] to [stop], each float on its own. */
fun lerp(start: FloatPair, stop: FloatPair, fraction: Float): FloatPair =
  FloatPair(lerp(start.first, stop.first, fraction), lerp(start.second, stop.second, fraction))
