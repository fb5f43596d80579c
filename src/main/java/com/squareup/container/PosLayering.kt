package com.squareup.container

/** A layer of the point-of-sale container; a layered rendering maps each layer to what it shows. */
class PosLayering private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    /** Market dialogs, shown over the body. */
    val MARKET_DIALOG = PosLayering("MARKET_DIALOG")
  }
}
