// Stand-in for the point of sale's PIN pad (a secure keypad in a dialog): a plain workflow whose screen's key
// presses are its outputs.
package com.squareup.pinpad.dialog

import com.squareup.container.PosLayering
import com.squareup.container.PosLayering.Companion.MARKET_DIALOG
import com.squareup.protos.common.Money
import com.squareup.workflow.pos.Legacy
import com.squareup.workflow1.StatelessWorkflow
import com.squareup.workflow1.ui.Screen

sealed class PinTransactionDetails {
  data class Refund(val amount: Money) : PinTransactionDetails()
}

data class PinPadProps(
  val details: PinTransactionDetails,
  val cardTitle: String,
  val canSkipPinEntry: Boolean,
  val finalPinAttempt: Boolean,
  val isRetry: Boolean,
)

sealed class PinPadOutput {
  data class PinDigitEntered(val digit: Int) : PinPadOutput()

  data object PinCanceled : PinPadOutput()

  data object PinFocusLost : PinPadOutput()

  data object PinSubmitted : PinPadOutput()

  data object PinSkipped : PinPadOutput()

  data object PinCleared : PinPadOutput()
}

/** The PIN pad as shown: what it asks for, and [press], which each key calls with what it means. */
class PinPadScreen(val props: PinPadProps, val press: (PinPadOutput) -> Unit) : Screen

class PinPadWorkflow : StatelessWorkflow<PinPadProps, PinPadOutput, Map<PosLayering, Any>>() {
  override fun render(
    renderProps: PinPadProps,
    context: RenderContext<PinPadProps, PinPadOutput>,
  ): Map<PosLayering, Any> =
    mapOf(MARKET_DIALOG to Legacy(PinPadScreen(renderProps, context.eventHandler("key") { key: PinPadOutput -> setOutput(key) })))
}
