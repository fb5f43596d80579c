// Stand-in for the SDK's refund engine, which drives the card readers and the refunds server: a plain workflow
// over the card readers that reads each refund's card on a ready reader, takes its PIN, then sends every refund
// to the server it stands in for, and keeps what it sent.
package com.squareup.sdk.mobilepayments.refund.engine

import com.squareup.cardreader.CardBrand
import com.squareup.cardreader.CardInfo
import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.Cardreader.Connected.ConnectedSmart
import com.squareup.cardreaders.Cardreaders
import com.squareup.cardreaders.CardreadersFilters.isReady
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cdx.cardreaderpayments.combineReadiness
import com.squareup.protos.wire.connect.v2.common.Money
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.ProcessingRefund
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.RefundPinEntryInProgress
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.RetryableErrorRendering
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.StartingCardPresentRefund
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.SuccessfulRefund
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.runningWorker
import java.util.Locale
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.rx2.asFlow

/** One card-present refund, as the refunds API takes it: to the card that paid. */
data class RefundApiParameters(val amountMoney: Money, val brand: CardBrand?, val lastFourDigits: String?)

data class RefundEngineProperties(val buyerLocale: Locale, val apiParams: List<RefundApiParameters>)

sealed class RefundEngineOutput {
  /** The server made every one of [refunds]. */
  data class RefundsCompleted(val refunds: List<RefundApiParameters>) : RefundEngineOutput()

  data object RefundCanceled : RefundEngineOutput()
}

/** Why a refund stopped: a [title] and, when known, a [detail]. */
data class RefundError(val title: String, val detail: String?)

/** The accounts an EMV card may offer. */
enum class AccountType {
  DEFAULT,
  SAVINGS,
  CHECKING,
  CREDIT,
}

sealed class RefundEngineRendering {
  data class CollectingRefundData(val currentRefund: RefundApiParameters) : RefundEngineRendering()

  data object ProcessingRefund : RefundEngineRendering()

  data class RefundDataCollected(val currentRefund: RefundApiParameters) : RefundEngineRendering()

  data class ReadyForSwipe(val attempts: Int, val cancelHandler: () -> Unit, val currentRefund: RefundApiParameters) :
    RefundEngineRendering()

  data object SuccessfulRefund : RefundEngineRendering()

  data class RefundFailed(val reason: RefundError, val cancelHandler: () -> Unit) : RefundEngineRendering()

  data class RetryableErrorRendering(
    val reason: RefundError,
    val retryHandler: (() -> Unit)?,
    val cancelHandler: () -> Unit,
    val currentRefund: RefundApiParameters?,
  ) : RefundEngineRendering()

  data class StartingCardPresentRefund(
    val latestReadiness: InteractionReadiness,
    val currentRefund: RefundApiParameters,
    val cancelHandler: () -> Unit,
  ) : RefundEngineRendering()

  data class RemoveStaleDipAfterPreviousRefund(val previousRefund: RefundApiParameters) : RefundEngineRendering()

  data class FetchingEncryptionKey(val attempts: Int, val cancelHandler: () -> Unit, val currentRefund: RefundApiParameters) :
    RefundEngineRendering()

  data class AccountSelectionInProgress(
    val accounts: List<AccountType>,
    val selectionHandler: (Int) -> Unit,
    val cancelHandler: () -> Unit,
  ) : RefundEngineRendering()

  data class ApplicationSelectionInProgress(
    val applications: List<String>,
    val selectionHandler: (Int) -> Unit,
    val cancelHandler: () -> Unit,
  ) : RefundEngineRendering()

  data class RefundPinEntryInProgress(
    val cardInfo: CardInfo,
    val canSkipPinEntry: Boolean,
    val isRetry: Boolean,
    val finalPinAttempt: Boolean,
    val digitHandler: (Int) -> Unit,
    val cancelHandler: () -> Unit,
    val submitHandler: () -> Unit,
    val clearHandler: () -> Unit,
  ) : RefundEngineRendering()
}

class RefundEngine(private val cardreaders: Cardreaders) :
  StatefulWorkflow<RefundEngineProperties, RefundEngine.State, RefundEngineOutput, RefundEngineRendering>() {

  /** The card data read for each refund done; the current refund's [card] waits for its [pin]. */
  data class State(
    val readers: List<Cardreader>,
    val cards: List<String> = emptyList(),
    val card: String? = null,
    val pin: String = "",
    val pinRetry: Boolean = false,
    val error: RefundError? = null,
    val refunded: Boolean = false,
  )

  /** What the refunds server was sent: each refund with the card data read for it. */
  val refundsSent = mutableListOf<Pair<RefundApiParameters, String>>()

  override fun initialState(props: RefundEngineProperties, snapshot: Snapshot?) =
    State(cardreaders.currentCardreadersState.allCardreaders)

  override fun render(
    renderProps: RefundEngineProperties,
    renderState: State,
    context: RenderContext,
  ): RefundEngineRendering {
    context.runningWorker(cardreaders.cardreadersState.asFlow().asWorker(), "readers") { readers ->
      action("readers-changed") { state = state.copy(readers = readers.allCardreaders) }
    }
    val refunds = renderProps.apiParams
    val current = refunds.getOrNull(renderState.cards.size)
    val cancel = context.eventHandler("cancel") { setOutput(RefundEngineOutput.RefundCanceled) }
    return when {
      renderState.refunded -> SuccessfulRefund
      current == null -> {
        val sent = flow { emit(refunds.zip(renderState.cards).also { refundsSent += it }) }
        context.runningWorker(sent.asWorker(), "send-refunds") {
          action("refunded") {
            state = state.copy(refunded = true)
            setOutput(RefundEngineOutput.RefundsCompleted(refunds))
          }
        }
        ProcessingRefund
      }
      renderState.error != null -> RetryableErrorRendering(
        renderState.error,
        context.eventHandler("retry") { state = state.copy(error = null) },
        cancel,
        current,
      )
      renderState.card != null -> RefundPinEntryInProgress(
        cardInfo = CardInfo(current.brand!!, current.lastFourDigits.orEmpty()),
        canSkipPinEntry = false,
        isRetry = renderState.pinRetry,
        finalPinAttempt = false,
        digitHandler = context.eventHandler("pin-digit") { digit: Int -> state = state.copy(pin = state.pin + digit) },
        cancelHandler = cancel,
        submitHandler = context.eventHandler("pin-submit") {
          // A PIN of a wrong length is asked for again.
          state = if (state.pin.length in PIN_LENGTHS) {
            state.copy(cards = state.cards + state.card!!, card = null, pin = "", pinRetry = false)
          } else {
            state.copy(pin = "", pinRetry = true)
          }
        },
        clearHandler = context.eventHandler("pin-clear") { state = state.copy(pin = "") },
      )
      else -> {
        context.readCard(renderState, current)
        StartingCardPresentRefund(renderState.readers.combineReadiness().combinedInteractionReadinessState, current, cancel)
      }
    }
  }

  /** Reads a card on the first reader ready to take one; it must be the card that paid. */
  private fun RenderContext.readCard(renderState: State, refund: RefundApiParameters) {
    val reader = renderState.readers.filterIsInstance<ConnectedSmart>().firstOrNull {
      isReady(it.interactionReadiness.emvDipReady) || isReady(it.interactionReadiness.emvTapReady)
    } ?: return
    val cardData = reader.exchange(listOf(PaymentFeatureMessage.RecordCard)).mapNotNull { (it as? CardreaderAnswer.CardData)?.data }
    runningWorker(cardData.asWorker(), "read-${renderState.cards.size}-${reader.identifier}") { data ->
      action("card-read") {
        state = if (data.endsWith(refund.lastFourDigits.orEmpty())) {
          state.copy(card = data)
        } else {
          state.copy(error = RefundError("Wrong card", "Use the card that ends in ${refund.lastFourDigits}."))
        }
      }
    }
  }

  override fun snapshotState(state: State): Snapshot? = null

  private companion object {
    val PIN_LENGTHS = 4..12
  }
}
