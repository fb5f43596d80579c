package com.squareup.cardreader

import com.squareup.sdk.mobilepayments.shared.ui.humanReadableName
import java.util.Locale

/** A payment card's brand. */
enum class CardBrand {
  VISA,
  MASTERCARD,
}

/** The card a reader holds, as PIN entry names it. */
data class CardInfo(val brand: CardBrand, val last4: String) {
  companion object {
    /** The card's brand and last four digits, e.g. "Visa 1111". */
    fun toTitle(cardInfo: CardInfo): String = "${cardInfo.brand.humanReadableName(Locale.getDefault())} ${cardInfo.last4}"
  }
}
