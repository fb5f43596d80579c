/*
 * Fits an EMV payment to CardreaderChildWorkflow: it starts the payment for the request's amount,
 * forwards the caller's cancel and authorization decisions as reader messages, and turns the
 * reader's answers into payment events.
 */
package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreaders.Cardreaders
import com.squareup.cdx.payment.EmvPaymentInteractionAction
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.InteractionEvent
import com.squareup.cdx.payment.PaymentInteractionEvent
import kotlinx.coroutines.flow.map

data class EmvCardreaderPaymentOutput(val event: InteractionEvent)

/** An EMV payment on one reader: card presence, the authorization round trip and the result. */
internal class CardreaderEmvPaymentWorkflow(
  identifier: String,
  private val interaction: RealEmvPaymentInteraction,
  cardreaders: Cardreaders,
) : CardreaderChildWorkflow<Unit, EmvCardreaderPaymentOutput>(identifier, cardreaders) {
  /**
   * The list's toString keys the exchange worker, so renders with the same amount keep one running
   * exchange.
   */
  override fun start(props: Unit) = listOf(PaymentFeatureMessage.StartEmvPayment(interaction.request.amount))

  /**
   * ProcessAuthorization is the caller's reply to the EmvAuthRequest that toOutput emits for the
   * reader's AuthorizationRequest; its approved flag goes to the reader as is.
   */
  override val actions = interaction.actions.map { action ->
    when (action) {
      is InteractionAction.Cancel -> PaymentFeatureMessage.CancelPayment(action.sourceId)
      is EmvPaymentInteractionAction.ProcessAuthorization -> PaymentFeatureMessage.ProcessAuthorization(action.approved)
    }
  }

  /**
   * Answers not matched here, such as TmnProgress or CardData, map to null and produce no output;
   * Disconnected is tagged with this reader's identifier.
   */
  override fun toOutput(props: Unit, answer: CardreaderAnswer) = when (answer) {
    is CardreaderAnswer.CardPresence -> PaymentInteractionEvent.CardPresenceChanged(answer.present)
    is CardreaderAnswer.AuthorizationRequest -> PaymentInteractionEvent.Request.EmvAuthRequest(answer.cardData)
    is CardreaderAnswer.PaymentResult -> if (answer.approved) {
      PaymentInteractionEvent.Result.Approved(answer.cardData)
    } else {
      // approved=false gives Declined; both results carry the reader's card data.
      PaymentInteractionEvent.Result.Declined(answer.cardData)
    }
    is CardreaderAnswer.Canceled -> PaymentInteractionEvent.Result.Canceled
    is CardreaderAnswer.Disconnected -> InteractionEvent.FatalError.ReaderDisconnected(identifier)
    else -> null
  }?.let(::EmvCardreaderPaymentOutput)

  /**
   * Holds the shared Cardreaders so callers supply only the reader identifier and the interaction.
   */
  class Factory(private val cardreaders: Cardreaders) {
    internal fun create(reader: String, realEmvPaymentInteraction: RealEmvPaymentInteraction) =
      CardreaderEmvPaymentWorkflow(reader, realEmvPaymentInteraction, cardreaders)
  }
}
