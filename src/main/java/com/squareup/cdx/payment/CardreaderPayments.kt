package com.squareup.cdx.payment

import com.squareup.cardreaders.Cardreader

object CardreaderPayments {
  /** The readers an interaction may run on. */
  sealed class CardreaderSelection {
    data object AllCardreaders : CardreaderSelection()

    data class SelectedCardreaders(val cardreaders: List<Cardreader>) : CardreaderSelection()
  }
}
