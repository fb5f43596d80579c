package com.squareup.cardreader

/** Identifies one connected card reader. */
data class CardReaderId(val id: Int)
