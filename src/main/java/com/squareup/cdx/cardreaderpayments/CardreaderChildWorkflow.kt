package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.CardreaderMessage
import com.squareup.cardreaders.Cardreader.Connected.ConnectedSmart
import com.squareup.cardreaders.Cardreaders
import com.squareup.cdx.payment.InteractionEvent
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.asWorker
import com.squareup.workflow1.runningWorker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Runs one interaction on the reader [identifier]: sends it what [start] gives for the props, turns
 * each answer into an output with [toOutput], and passes the caller's [actions] on to it. New start
 * messages, after a change of props, begin a new exchange.
 */
abstract class CardreaderChildWorkflow<PropsT, OutputT : Any>(
  val identifier: String,
  private val cardreaders: Cardreaders,
) : StatefulWorkflow<PropsT, ConnectedSmart?, OutputT, Unit>() {
  protected abstract fun start(props: PropsT): List<CardreaderMessage>

  protected abstract fun toOutput(props: PropsT, answer: CardreaderAnswer): OutputT?

  protected open val actions: Flow<CardreaderMessage> = emptyFlow()

  override fun initialState(props: PropsT, snapshot: Snapshot?) =
    cardreaders.currentCardreadersState.findReader(identifier)

  override fun render(renderProps: PropsT, renderState: ConnectedSmart?, context: RenderContext) {
    val reader = renderState ?: return
    val messages = start(renderProps)
    if (messages.isNotEmpty()) {
      context.runningWorker(reader.exchange(messages).asWorker(), key = messages.toString()) { answer ->
        action("reader-answer") { toOutput(renderProps, answer)?.let { setOutput(it) } }
      }
    }
    context.runningWorker(actions.asWorker(), key = "actions") { message ->
      action("reader-message") { reader.sendMessage(message) }
    }
  }

  override fun snapshotState(state: ConnectedSmart?): Snapshot? = null
}

/** The event a record, Apple VAS, NFC payload or HCE reader's answer gives the caller, if any. */
internal fun CardreaderAnswer.toReaderEvent(identifier: String): InteractionEvent? = when (this) {
  is CardreaderAnswer.CardData -> InteractionEvent.ReaderData(data)
  is CardreaderAnswer.Canceled -> InteractionEvent.Canceled(reason)
  is CardreaderAnswer.Disconnected -> InteractionEvent.FatalError.ReaderDisconnected(identifier)
  else -> null
}
