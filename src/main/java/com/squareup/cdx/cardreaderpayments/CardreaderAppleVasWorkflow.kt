/*
 * Fits an Apple VAS read to CardreaderChildWorkflow: one start message with the request's merchant
 * id, the caller's cancels as CancelPayment messages, and each answer turned into an output
 * through toReaderEvent, dropping answers that map to nothing.
 */
package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreaders.Cardreaders
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.InteractionEvent
import kotlinx.coroutines.flow.map

data class CardreaderAppleVasOutput(val event: InteractionEvent)

/** Reads the merchant's Apple Wallet pass (VAS) from a phone tapped on one reader. */
internal class CardreaderAppleVasWorkflow(
  identifier: String,
  private val interaction: RealAppleVasInteraction,
  cardreaders: Cardreaders,
) : CardreaderChildWorkflow<Unit, CardreaderAppleVasOutput>(identifier, cardreaders) {
  /**
   * The message list also keys the exchange worker, so an unchanged merchant id keeps the running
   * exchange.
   */
  override fun start(props: Unit) = listOf(PaymentFeatureMessage.StartAppleVas(interaction.request.merchantId))

  override val actions = interaction.actions.map { action ->
    when (action) {
      is InteractionAction.Cancel -> PaymentFeatureMessage.CancelPayment(action.sourceId)
    }
  }

  /**
   * CardData, Canceled and Disconnected give an output; others, such as CardPresence, give none.
   */
  override fun toOutput(props: Unit, answer: CardreaderAnswer) =
    answer.toReaderEvent(identifier)?.let(::CardreaderAppleVasOutput)

  class Factory(private val cardreaders: Cardreaders) {
    internal fun create(reader: String, interaction: RealAppleVasInteraction) =
      CardreaderAppleVasWorkflow(reader, interaction, cardreaders)
  }
}
