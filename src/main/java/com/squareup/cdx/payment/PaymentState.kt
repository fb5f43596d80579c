package com.squareup.cdx.payment

/** What the readers are busy with, as the rest of the app sees it. */
sealed class PaymentState {
  data object Idle : PaymentState()

  sealed class InTransaction : PaymentState() {
    data object EmvPayment : InTransaction()

    data object Record : InTransaction()

    data object TmnPayment : InTransaction()

    data object AppleVas : InTransaction()

    data object ReadNfcPayload : InTransaction()

    data object Hce : InTransaction()
  }
}
