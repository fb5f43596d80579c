package com.squareup.sdk.mobilepayments.shared.ui

import com.squareup.pinpad.dialog.PinPadScreen
import com.squareup.protos.wire.connect.v2.common.Money
import com.squareup.textdata.TextData
import com.squareup.workflow1.ui.Screen
import java.util.Locale

/** The screens the SDK shows the buyer, in the buyer's locale. */
sealed class MobilePaymentsSdkScreen : Screen {
  abstract val buyerLocale: Locale

  /** A cancel control: its label and what pressing it does. */
  data class Cancel(val label: TextData<CharSequence>, val onCancel: () -> Unit)

  sealed class StatusScreen : MobilePaymentsSdkScreen() {
    /** A status with its [glyph], the [amount] it concerns, and the controls the status allows. */
    data class GenericStatusScreen(
      val title: TextData<CharSequence>,
      val message: TextData<CharSequence>,
      val glyph: Glyph,
      val amount: String,
      override val buyerLocale: Locale,
      val cancel: Cancel? = null,
      val retry: Retry? = null,
    ) : StatusScreen()

    data class Retry(val label: TextData<CharSequence>, val retryHandler: () -> Unit)

    enum class Glyph {
      APPROVED,
      ERROR,
      LOADING,
      TRY_AGAIN,
    }
  }

  /** Asks for the refunded card; [readyForTap] when a reader can take it now. */
  data class CardPresentRefundPromptScreen(
    val title: TextData<CharSequence>,
    val subtitle: TextData<CharSequence>,
    val cancel: Cancel,
    val refundAmountTdl: TextData<CharSequence>,
    val readyForTap: Boolean,
    override val buyerLocale: Locale,
  ) : MobilePaymentsSdkScreen()

  /** A choice among [values]; the chosen index goes to [valueHandler]. */
  data class SelectionScreen(
    val values: List<TextData<CharSequence>>,
    val valueHandler: (Int) -> Unit,
    val cancel: Cancel,
    override val buyerLocale: Locale,
  ) : MobilePaymentsSdkScreen()

  /** What a back control does. */
  data class CancelScreen(val onCancel: () -> Unit)

  /**
   * Asks for the cash the buyer hands over for [amountDue]. With [roundingActive] the cash must be
   * a multiple of five cents; [amountWasRounded] when [amountDue] was rounded so.
   */
  data class CashEntryScreen(
    val amountDue: Money,
    val roundingActive: Boolean,
    val amountWasRounded: Boolean,
    val onCompletePayment: (Money) -> Unit,
    val cancel: CancelScreen,
    override val buyerLocale: Locale,
  ) : MobilePaymentsSdkScreen()

  data class PinEntryScreen(
    val pinPadScreen: PinPadScreen,
    val cancel: Cancel,
    override val buyerLocale: Locale,
  ) : MobilePaymentsSdkScreen()
}
