/*
 * Drives host card emulation on one reader as a child workflow. start sends StartHce with the
 * request's payload. The interaction's actions become reader messages. Each reader answer that
 * toReaderEvent turns into an event is emitted as output. Cancel is the only action, so CancelHce
 * is the only message sent after the start.
 */
package com.squareup.cdx.cardreaderpayments.hce

import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.HceCardReaderFeatureInput
import com.squareup.cardreaders.Cardreaders
import com.squareup.cdx.cardreaderpayments.CardreaderChildWorkflow
import com.squareup.cdx.cardreaderpayments.RealHceInteraction
import com.squareup.cdx.cardreaderpayments.toReaderEvent
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.InteractionEvent
import kotlinx.coroutines.flow.map

data class CardreaderHceOutput(val event: InteractionEvent)

/** Has one reader emulate a card holding the request's payload for a phone tapped on it. */
internal class CardreaderHceWorkflow(
  identifier: String,
  private val interaction: RealHceInteraction,
  cardreaders: Cardreaders,
) : CardreaderChildWorkflow<Unit, CardreaderHceOutput>(identifier, cardreaders) {
  override fun start(props: Unit) = listOf(HceCardReaderFeatureInput.StartHce(interaction.request.payload))

  /**
   * The when is exhaustive over InteractionAction, so a new action type will not compile here
   * until it is mapped.
   */
  override val actions = interaction.actions.map { action ->
    when (action) {
      is InteractionAction.Cancel -> HceCardReaderFeatureInput.CancelHce(action.sourceId)
    }
  }

  override fun toOutput(props: Unit, answer: CardreaderAnswer) =
    answer.toReaderEvent(identifier)?.let(::CardreaderHceOutput)

  class Factory(private val cardreaders: Cardreaders) {
    internal fun create(reader: String, interaction: RealHceInteraction) =
      CardreaderHceWorkflow(reader, interaction, cardreaders)
  }
}
