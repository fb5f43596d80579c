package com.squareup.cdx.cardreaderpayments

import com.squareup.cdx.payment.PaymentState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Shares what the readers are busy with ([PaymentState]) with the rest of the app. */
class PaymentStateBridge {
  private val state = MutableStateFlow<PaymentState>(PaymentState.Idle)
  val paymentState: StateFlow<PaymentState> = state

  fun setPaymentState(paymentState: PaymentState) {
    state.value = paymentState
  }
}
