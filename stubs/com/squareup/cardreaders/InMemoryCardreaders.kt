// Stand-in for the card readers (the devices and their native link): smart readers held in memory that connect, take cards and phones, and answer what they are sent.
package com.squareup.cardreaders

import com.squareup.cardreader.CardreaderAnswer
import com.squareup.cardreader.CardreaderAnswer.TmnResult
import com.squareup.cardreader.CardreaderMessage
import com.squareup.cardreader.HceCardReaderFeatureInput
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.SimpleCardReadFeatureMessage
import com.squareup.cardreader.TmnTransactionResult
import com.squareup.cdx.cardreaderpayments.tmn.AfterWriteNotifyData
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.flow.MutableSharedFlow
import org.threeten.bp.LocalTime
import squareup.spe.FelicaCard

/** An e-money card: what the reader can read from it, and the balance it holds. */
class EMoneyCard(val felica: FelicaCard, var balance: Long) {
  var dataVersion = 0
}

class InMemoryCardreaders : Cardreaders {
  private val readers = linkedMapOf<String, Reader>()
  private val state = BehaviorSubject.createDefault(Cardreaders.CardreadersState(emptyList()))
  private var transactions = 0

  override val cardreadersState = state.hide()
  override val currentCardreadersState: Cardreaders.CardreadersState get() = state.value!!
  override var firmwareUpdateLocalTime: LocalTime? = null

  private val nearby = BehaviorSubject.createDefault(emptyMap<String, String?>())

  /** Readers nearby, not connected, that are ready to pair: each id with the error pairing it meets, if any. */
  val readyToPair: Observable<Map<String, String?>> = nearby.hide()

  /** Reader [id] advertises, ready to pair; with [pairingError], pairing it fails with that message. */
  fun advertise(id: String, pairingError: String? = null) = nearby.onNext(nearby.value!! + (id to pairingError))

  /** Pairs reader [id]: it stops advertising and connects. */
  fun pair(id: String) {
    nearby.onNext(nearby.value!! - id)
    connect(id)
  }

  /** Reader [id] reports [status] for a staged firmware update. */
  fun stageUpdate(id: String, status: PendingUpdateStatus) {
    readers.getValue(id).pendingUpdate = status
    publish()
  }

  /** Connects reader [id]; [notReady] is a reason it gives for every kind of interaction. */
  fun connect(id: String, notReady: Readiness.NotReady? = null) {
    readers[id] = Reader(id, notReady)
    publish()
  }

  fun disconnect(id: String) {
    val reader = readers.remove(id) ?: return
    if (reader.operation != null) reader.answer(CardreaderAnswer.Disconnected(reader.transactionId))
    publish()
  }

  /** The messages reader [id] was sent, oldest first. */
  fun sentTo(id: String): List<CardreaderMessage> = readers.getValue(id).sent

  fun insertCard(id: String, cardData: String) = readers.getValue(id).run {
    card = cardData
    cardUsed = false
    present(cardData)
    publish()
  }

  fun removeCard(id: String) = readers.getValue(id).run {
    card = null
    cardUsed = false
    if (operation is PaymentFeatureMessage.StartEmvPayment) answer(CardreaderAnswer.CardPresence(false))
    publish()
  }

  /** A contactless card, phone or tag with [data] is held to reader [id]. */
  fun tap(id: String, data: String) = readers.getValue(id).run {
    when (val op = operation) {
      is SimpleCardReadFeatureMessage.SendNfcPayload -> finish(CardreaderAnswer.CardData(op.payload))
      is PaymentFeatureMessage.StartAppleVas -> finish(CardreaderAnswer.CardData("${op.merchantId}:$data"))
      else -> present(data)
    }
  }

  /** An e-money card is held to reader [id]; with [liftEarly] it leaves before the write is confirmed. */
  fun tapFelica(id: String, card: EMoneyCard, liftEarly: Boolean = false) = readers.getValue(id).run {
    val op = operation as? PaymentFeatureMessage.StartTmnPayment ?: return@run
    val miryo = op.miryo
    fun result(result: TmnTransactionResult, amount: Long?) =
      finish(TmnResult(result, transactionId!!, amount, card.balance, startedAt, System.currentTimeMillis()))
    when {
      op.balanceOnly -> result(TmnTransactionResult.TMN_RESULT_SUCCESS, null)
      miryo != null -> when {
        miryo.balanceBefore == null || miryo.amount == null -> result(TmnTransactionResult.TMN_RESULT_CARD_READ_ERROR, null)
        !card.felica.encode().contentEquals(miryo.felicaAuthenticationResultData) ->
          result(TmnTransactionResult.TMN_RESULT_DIFFERENT_CARD, null)
        else -> {
          // The balance tells whether the unconfirmed write landed; if it did not, write now.
          if (card.balance == miryo.balanceBefore) card.balance -= miryo.amount
          result(TmnTransactionResult.TMN_RESULT_SUCCESS, miryo.amount)
        }
      }
      card.balance < op.amount -> result(TmnTransactionResult.TMN_RESULT_INSUFFICIENT_BALANCE, null)
      else -> {
        val before = card.balance
        card.balance -= op.amount
        if (liftEarly) {
          finish(
            CardreaderAnswer.TmnWriteUnconfirmed(
              transactionId!!,
              AfterWriteNotifyData(0, ++card.dataVersion, card.felica.encode(), before, op.amount),
            ),
          )
        } else {
          card.dataVersion++
          result(TmnTransactionResult.TMN_RESULT_SUCCESS, op.amount)
        }
      }
    }
  }

  private fun publish() = state.onNext(Cardreaders.CardreadersState(readers.values.map { it.snapshot() }))

  private inner class Reader(val id: String, val notReady: Readiness.NotReady?) : CardreaderLink {
    override val answers = MutableSharedFlow<CardreaderAnswer>(extraBufferCapacity = 64)
    val sent = mutableListOf<CardreaderMessage>()
    var operation: CardreaderMessage? = null
    var card: String? = null
    var pendingUpdate: PendingUpdateStatus = PendingUpdateStatus.Unknown

    /** The inserted card has been through an interaction that ended. */
    var cardUsed = false
    var pendingAuthorization: String? = null
    var transactionId: String? = null
    var startedAt = 0L

    fun answer(answer: CardreaderAnswer) {
      answers.tryEmit(answer)
    }

    fun finish(answer: CardreaderAnswer) {
      operation = null
      pendingAuthorization = null
      if (card != null) cardUsed = true
      answer(answer)
      publish()
    }

    /** A card is inserted or tapped: what happens depends on what the reader is doing. */
    fun present(cardData: String) {
      when (val op = operation) {
        is PaymentFeatureMessage.StartEmvPayment -> {
          answer(CardreaderAnswer.CardPresence(true))
          pendingAuthorization = cardData
          answer(CardreaderAnswer.AuthorizationRequest("$cardData;amount=${op.amount}"))
        }
        PaymentFeatureMessage.RecordCard,
        SimpleCardReadFeatureMessage.ReadNfcPayload,
        is HceCardReaderFeatureInput.StartHce,
        -> finish(CardreaderAnswer.CardData(cardData))
        else -> Unit
      }
    }

    override fun send(message: CardreaderMessage) {
      sent += message
      when (message) {
        is PaymentFeatureMessage.ProcessAuthorization -> pendingAuthorization?.let {
          finish(CardreaderAnswer.PaymentResult(message.approved, it))
        }
        is PaymentFeatureMessage.CancelPayment -> cancel(message.reason)
        is SimpleCardReadFeatureMessage.CancelReadCard -> cancel(message.reason)
        is HceCardReaderFeatureInput.CancelHce -> cancel(message.reason)
        // Nothing is held for an earlier failed transaction, so there is nothing to undo.
        is PaymentFeatureMessage.CancelTmnTransaction -> Unit
        is PaymentFeatureMessage.StartTmnPayment -> {
          operation = message
          transactionId = "${message.clientId}-${++transactions}"
          startedAt = System.currentTimeMillis()
          answer(CardreaderAnswer.TmnProgress("touch card"))
        }
        else -> {
          operation = message
          // A card waiting in the slot is read at once by a payment or a record.
          val waiting = card?.takeIf { !cardUsed }
          if (waiting != null && (message is PaymentFeatureMessage.StartEmvPayment || message == PaymentFeatureMessage.RecordCard)) {
            present(waiting)
          }
        }
      }
    }

    private fun cancel(reason: String) {
      if (operation != null) finish(CardreaderAnswer.Canceled(reason))
    }

    fun snapshot() = Cardreader.Connected.ConnectedSmart(
      identifier = id,
      interactionReadiness = (notReady ?: Readiness.Ready).let {
        InteractionReadiness(
          emvDipReady = if (card != null && cardUsed) Readiness.NotReady.StaleDippedCard else it,
          emvTapReady = it,
          tmnTapReady = it,
          recordReady = it,
          readNfcPayloadReady = it,
          hceReadiness = it,
        )
      },
      hasDippedCard = card != null,
      link = this,
      pendingUpdateStatus = pendingUpdate,
    )
  }
}
