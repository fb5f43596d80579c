package com.squareup.cardreaders

import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.CardreaderMessage
import io.reactivex.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.onSubscription
import org.threeten.bp.LocalTime

/** The card readers known to the app and their state. */
interface Cardreaders {
  /** Emits the current state to each new subscriber, then every change. */
  val cardreadersState: Observable<CardreadersState>

  val currentCardreadersState: CardreadersState

  /** The merchant's preferred time of day for firmware updates, if set. */
  val firmwareUpdateLocalTime: LocalTime?

  data class CardreadersState(val allCardreaders: List<Cardreader>)
}

sealed class Cardreader {
  abstract val identifier: String

  sealed class Connected : Cardreader() {
    /**
     * A connected chip and contactless reader; [hasDippedCard] while a card sits in its slot;
     * [pendingUpdateStatus] is what it reports of a staged firmware update.
     */
    data class ConnectedSmart(
      override val identifier: String,
      val interactionReadiness: InteractionReadiness,
      val hasDippedCard: Boolean,
      private val link: CardreaderLink,
      val pendingUpdateStatus: PendingUpdateStatus = PendingUpdateStatus.Unknown,
    ) : Connected() {
      fun sendMessage(message: CardreaderMessage) = link.send(message)

      /** The reader's answers from when [messages] are sent, which happens once this is collected. */
      fun exchange(messages: List<CardreaderMessage>): Flow<CardreaderAnswer> =
        link.answers.onSubscription { messages.forEach(::sendMessage) }
    }
  }
}

/** The connection to one reader: the messages sent to it and the answers it gives. */
interface CardreaderLink {
  val answers: SharedFlow<CardreaderAnswer>

  fun send(message: CardreaderMessage)
}
