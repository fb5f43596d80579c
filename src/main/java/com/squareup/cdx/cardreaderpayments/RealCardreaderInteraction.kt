/*
 * Implements the caller-facing interactions. Each kind keeps its request and decides from
 * InteractionReadiness whether a reader is ready for it. Its publish method logs an event and
 * queues it on a shared event channel for the caller. The caller's actions are logged and emitted
 * into a replaying shared flow for the reader workflows. TMN is the exception: its actions go
 * through a channel. The NFC read and send interactions share one base class, so readiness and
 * actions work the same for both.
 */
package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.Readiness
import com.squareup.cardreaders.logging.ReaderActivityLogger
import com.squareup.cdx.payment.AppleVasInteraction
import com.squareup.cdx.payment.AppleVasInteractionRequest
import com.squareup.cdx.payment.CardreaderInteraction
import com.squareup.cdx.payment.CardreaderPayments.CardreaderSelection
import com.squareup.cdx.payment.EmvPaymentInteraction
import com.squareup.cdx.payment.EmvPaymentInteractionAction
import com.squareup.cdx.payment.EmvPaymentInteractionRequest
import com.squareup.cdx.payment.HceInteraction
import com.squareup.cdx.payment.HceInteractionRequest
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.InteractionEvent
import com.squareup.cdx.payment.ReadNfcPayloadInteraction
import com.squareup.cdx.payment.ReadNfcPayloadInteractionRequest
import com.squareup.cdx.payment.RecordInteraction
import com.squareup.cdx.payment.RecordInteractionRequest
import com.squareup.cdx.payment.SendNfcPayloadInteraction
import com.squareup.cdx.payment.SendNfcPayloadInteractionRequest
import com.squareup.cdx.payment.TmnPaymentInteraction
import com.squareup.cdx.payment.TmnPaymentInteractionAction
import com.squareup.cdx.payment.TmnPaymentInteractionEvent
import com.squareup.cdx.payment.TmnPaymentInteractionRequest
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * An interaction handed to the caller: [InteractionWorkflow] publishes its events, which wait in a
 * buffer until the caller collects them, and the caller's actions reach the reader workflows.
 */
internal sealed class RealCardreaderInteraction(
  val cardreaderSelection: CardreaderSelection,
  private val readerActivityLogger: ReaderActivityLogger,
) : CardreaderInteraction {
  /** The reader the interaction settled on. */
  var activeReader: Cardreader? = null

  /**
   * With unlimited capacity, events published before anyone collects are held, not dropped.
   * receiveAsFlow hands each event to a single collector.
   */
  private val eventChannel = Channel<InteractionEvent>(Channel.UNLIMITED)
  override val events: Flow<InteractionEvent> = eventChannel.receiveAsFlow()

  /**
   * Each subclass compares one readiness field with Ready. For example, an EMV payment reads
   * emvDipReady, so a reader ready only for tap counts as not ready.
   */
  abstract fun isReaderReady(interactionReadiness: InteractionReadiness): Boolean

  fun publishInteractionEvent(event: InteractionEvent) {
    // The logger sees each event, including ones no collector ever reads.
    readerActivityLogger.onEvent(this, event)
    eventChannel.trySend(event)
  }

  /** Actions go to every reader workflow, including those that start collecting after they were sent. */
  protected fun <A : Any> actionFlow() = MutableSharedFlow<A>(replay = ACTIONS_KEPT)

  /**
   * tryEmit does not suspend. With no subscribers it always succeeds, and the replay cache keeps
   * the newest actions.
   */
  protected fun <A : Any> MutableSharedFlow<A>.send(action: A) {
    readerActivityLogger.onAction(this@RealCardreaderInteraction, action)
    tryEmit(action)
  }

  private companion object {
    /**
     * A reader workflow that subscribes late still gets up to the 16 newest actions. A 17th action
     * pushes the oldest out for later subscribers.
     */
    const val ACTIONS_KEPT = 16
  }
}

internal class RealEmvPaymentInteraction(
  val request: EmvPaymentInteractionRequest,
  cardreaderSelection: CardreaderSelection,
  readerActivityLogger: ReaderActivityLogger,
) : RealCardreaderInteraction(cardreaderSelection, readerActivityLogger), EmvPaymentInteraction {
  val actions = actionFlow<EmvPaymentInteractionAction>()

  override fun sendAction(action: EmvPaymentInteractionAction) = actions.send(action)

  override fun isReaderReady(interactionReadiness: InteractionReadiness) =
    interactionReadiness.emvDipReady == Readiness.Ready

  fun publishEvent(event: InteractionEvent) = publishInteractionEvent(event)
}

internal class RealRecordInteraction(
  val request: RecordInteractionRequest,
  cardreaderSelection: CardreaderSelection,
  readerActivityLogger: ReaderActivityLogger,
) : RealCardreaderInteraction(cardreaderSelection, readerActivityLogger), RecordInteraction {
  val actions = actionFlow<InteractionAction>()

  override fun sendAction(action: InteractionAction) = actions.send(action)

  override fun isReaderReady(interactionReadiness: InteractionReadiness) =
    interactionReadiness.recordReady == Readiness.Ready

  fun publishEvent(event: InteractionEvent) = publishInteractionEvent(event)
}

/**
 * Keeps its own logger reference because the base class's is private, and its sendAction uses a
 * channel instead of the base send helper.
 */
internal class RealTmnPaymentInteraction(
  val request: TmnPaymentInteractionRequest,
  cardreaderSelection: CardreaderSelection,
  private val readerActivityLogger: ReaderActivityLogger,
) : RealCardreaderInteraction(cardreaderSelection, readerActivityLogger), TmnPaymentInteraction {
  // Only InteractionWorkflow reads these, one collector at a time; an action waits for the next one.
  private val actionChannel = Channel<TmnPaymentInteractionAction>(Channel.UNLIMITED)
  /**
   * Has no replay, so each action goes to whichever collector receives it and never to two.
   */
  val actions: Flow<TmnPaymentInteractionAction> = actionChannel.receiveAsFlow()

  override fun sendAction(action: TmnPaymentInteractionAction) {
    readerActivityLogger.onAction(this, action)
    actionChannel.trySend(action)
  }

  /**
   * Judged by tmnTapReady alone.
   */
  override fun isReaderReady(interactionReadiness: InteractionReadiness) =
    interactionReadiness.tmnTapReady == Readiness.Ready

  fun publishEvent(event: TmnPaymentInteractionEvent) = publishInteractionEvent(event)
}

internal class RealAppleVasInteraction(
  val request: AppleVasInteractionRequest,
  cardreaderSelection: CardreaderSelection,
  readerActivityLogger: ReaderActivityLogger,
) : RealCardreaderInteraction(cardreaderSelection, readerActivityLogger), AppleVasInteraction {
  val actions = actionFlow<InteractionAction>()

  override fun sendAction(action: InteractionAction) = actions.send(action)

  /**
   * Ready for Apple VAS whenever emvTapReady is Ready.
   */
  override fun isReaderReady(interactionReadiness: InteractionReadiness) =
    interactionReadiness.emvTapReady == Readiness.Ready

  fun publishResult(event: InteractionEvent) = publishInteractionEvent(event)
}

/** Reading or sending an NFC payload; both run the same way. */
internal sealed class RealNfcPayloadInteraction(
  cardreaderSelection: CardreaderSelection,
  readerActivityLogger: ReaderActivityLogger,
) : RealCardreaderInteraction(cardreaderSelection, readerActivityLogger) {
  val actions = actionFlow<InteractionAction>()

  /**
   * Not marked override because this base class implements no interface. In the subclasses it
   * still serves as sendAction for both ReadNfcPayloadInteraction and SendNfcPayloadInteraction.
   */
  fun sendAction(action: InteractionAction) = actions.send(action)

  /**
   * Reading and sending both check readNfcPayloadReady.
   */
  override fun isReaderReady(interactionReadiness: InteractionReadiness) =
    interactionReadiness.readNfcPayloadReady == Readiness.Ready

  fun publishNfcPayloadResult(event: InteractionEvent) = publishInteractionEvent(event)
}

internal class RealReadNfcPayloadInteraction(
  val request: ReadNfcPayloadInteractionRequest,
  cardreaderSelection: CardreaderSelection,
  readerActivityLogger: ReaderActivityLogger,
) : RealNfcPayloadInteraction(cardreaderSelection, readerActivityLogger), ReadNfcPayloadInteraction

internal class RealSendNfcPayloadInteraction(
  val request: SendNfcPayloadInteractionRequest,
  cardreaderSelection: CardreaderSelection,
  readerActivityLogger: ReaderActivityLogger,
) : RealNfcPayloadInteraction(cardreaderSelection, readerActivityLogger), SendNfcPayloadInteraction

internal class RealHceInteraction(
  val request: HceInteractionRequest,
  cardreaderSelection: CardreaderSelection,
  readerActivityLogger: ReaderActivityLogger,
) : RealCardreaderInteraction(cardreaderSelection, readerActivityLogger), HceInteraction {
  val actions = actionFlow<InteractionAction>()

  override fun sendAction(action: InteractionAction) = actions.send(action)

  override fun isReaderReady(interactionReadiness: InteractionReadiness) =
    interactionReadiness.hceReadiness == Readiness.Ready

  fun publishResult(event: InteractionEvent) = publishInteractionEvent(event)
}
