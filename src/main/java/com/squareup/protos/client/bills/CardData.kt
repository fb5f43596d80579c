package com.squareup.protos.client.bills

/** The card data of a bill; only the members used so far. */
class CardData {
  enum class ReaderType {
    UNKNOWN,
    R4,
    R6,
    R12,
    X2,
    MCR,
    T2,
    T3,
    R41,
    R42,
  }
}
