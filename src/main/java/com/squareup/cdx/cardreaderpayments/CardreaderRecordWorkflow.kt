/*
 * Records a card on one reader: sends one RecordCard start message, forwards the caller's cancels
 * as CancelPayment, and turns CardData, Canceled or Disconnected answers into outputs through
 * toReaderEvent.
 */
package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreaders.Cardreaders
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.InteractionEvent
import kotlinx.coroutines.flow.map

data class CardreaderRecordOutput(val event: InteractionEvent)

/** Records the card presented to one reader. */
internal class CardreaderRecordWorkflow(
  identifier: String,
  interaction: RealRecordInteraction,
  cardreaders: Cardreaders,
) : CardreaderChildWorkflow<Unit, CardreaderRecordOutput>(identifier, cardreaders) {
  /**
   * RecordCard is a data object, so the worker key from this list is the same on every render and
   * the exchange keeps running.
   */
  override fun start(props: Unit) = listOf(PaymentFeatureMessage.RecordCard)

  override val actions = interaction.actions.map { action ->
    when (action) {
      is InteractionAction.Cancel -> PaymentFeatureMessage.CancelPayment(action.sourceId)
    }
  }

  override fun toOutput(props: Unit, answer: CardreaderAnswer) =
    answer.toReaderEvent(identifier)?.let(::CardreaderRecordOutput)

  class Factory(private val cardreaders: Cardreaders) {
    internal fun create(reader: String, interaction: RealRecordInteraction) =
      CardreaderRecordWorkflow(reader, interaction, cardreaders)
  }
}
