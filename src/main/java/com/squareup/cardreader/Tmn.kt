package com.squareup.cardreader

/** The e-money brands a TMN payment can use. */
enum class TmnBrandId {
  TMN_BRAND_ID_SUICA,
  TMN_BRAND_ID_ID,
  TMN_BRAND_ID_QUICPAY,
}

enum class TmnTransactionResult {
  TMN_RESULT_SUCCESS,
  TMN_RESULT_CARD_READ_ERROR,
  TMN_RESULT_DIFFERENT_CARD,
  TMN_RESULT_INSUFFICIENT_BALANCE,
  ;

  /** Whether the earlier unconfirmed write may still be unresolved after this result. */
  fun maybeMiryo(): Boolean = this == TMN_RESULT_CARD_READ_ERROR || this == TMN_RESULT_DIFFERENT_CARD
}
