/*
 * Runs one NFC payload read or send on one reader as a child workflow. The concrete interaction
 * type chooses the start message, caller cancels become CancelReadCard, and reader answers become
 * output events through toReaderEvent. The Factory takes the shared base type, so one workflow
 * class serves both directions.
 */
package com.squareup.cdx.cardreaderpayments.nfc

import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.SimpleCardReadFeatureMessage
import com.squareup.cardreaders.Cardreaders
import com.squareup.cdx.cardreaderpayments.CardreaderChildWorkflow
import com.squareup.cdx.cardreaderpayments.RealNfcPayloadInteraction
import com.squareup.cdx.cardreaderpayments.RealReadNfcPayloadInteraction
import com.squareup.cdx.cardreaderpayments.RealSendNfcPayloadInteraction
import com.squareup.cdx.cardreaderpayments.toReaderEvent
import com.squareup.cdx.payment.InteractionAction
import com.squareup.cdx.payment.InteractionEvent
import kotlinx.coroutines.flow.map

data class CardreaderNfcPayloadOutput(val event: InteractionEvent)

/** Reads an NFC payload from, or writes one to, whatever is tapped on one reader. */
internal class CardreaderNfcPayloadWorkflow(
  identifier: String,
  private val interaction: RealNfcPayloadInteraction,
  cardreaders: Cardreaders,
) : CardreaderChildWorkflow<Unit, CardreaderNfcPayloadOutput>(identifier, cardreaders) {
  /**
   * No else is needed because RealNfcPayloadInteraction is sealed with exactly these two
   * subclasses. Only sending carries a payload.
   */
  override fun start(props: Unit) = listOf(
    when (interaction) {
      is RealReadNfcPayloadInteraction -> SimpleCardReadFeatureMessage.ReadNfcPayload
      is RealSendNfcPayloadInteraction -> SimpleCardReadFeatureMessage.SendNfcPayload(interaction.request.payload)
    },
  )

  override val actions = interaction.actions.map { action ->
    when (action) {
      is InteractionAction.Cancel -> SimpleCardReadFeatureMessage.CancelReadCard(action.sourceId)
    }
  }

  /**
   * An answer for which toReaderEvent gives null produces no output.
   */
  override fun toOutput(props: Unit, answer: CardreaderAnswer) =
    answer.toReaderEvent(identifier)?.let(::CardreaderNfcPayloadOutput)

  class Factory(private val cardreaders: Cardreaders) {
    internal fun create(reader: String, interaction: RealNfcPayloadInteraction) =
      CardreaderNfcPayloadWorkflow(reader, interaction, cardreaders)
  }
}
