/*
 * Takes audio samples from a swipe reader, demodulates each carrier-detected signal on a
 * background executor, decides what the signal means and posts the outcome on the main thread.
 * start registers this object as the carrier listener and subscribes to headset state, process
 * forwards samples, and finish waits for outstanding decodes before tearing everything down. Each
 * background decode runs decode, decide, applyDecision and logEvent in that order. decide keeps
 * the previous R4 signal so that the next one can be judged against it. Outcomes reach swipeBus or
 * bus only while the headset state reports a reader connected.
 */
package com.squareup.wavpool.swipe

import com.squareup.badbus.BadEventSink
import com.squareup.cardreader.CardReaderId
import com.squareup.cardreader.CardreaderType
import com.squareup.cardreader.CardreaderType.UNKNOWN_OR_NOT_SUPPORTED
import com.squareup.headset.HeadsetConnectionListener
import com.squareup.headset.HeadsetConnectionState
import com.squareup.logging.SwipeEventLogger
import com.squareup.metron.logger.MetronLogger
import com.squareup.owners.Team.CONNECTED_DEVICES
import com.squareup.protos.client.bills.CardData.ReaderType
import com.squareup.protos.logging.events.swipe_experience.ReaderCarrierDetectEvent
import com.squareup.protos.logging.events.swipe_experience.SignalFound
import com.squareup.protos.logging.events.swipe_experience.SignalFound.PacketType.O1_FLASH_ERROR
import com.squareup.squarewave.AudioFilter
import com.squareup.squarewave.EventDataForwarder
import com.squareup.squarewave.EventDataForwarder.OnCarrierDetectedListener
import com.squareup.squarewave.SampleFeeder
import com.squareup.squarewave.Signal
import com.squareup.squarewave.SignalDecoder
import com.squareup.squarewave.decode.DemodResult
import com.squareup.squarewave.gum.SampleProcessor
import com.squareup.thread.executor.MainThread
import com.squareup.wavpool.swipe.SwipeEvents.ContactSupport
import com.squareup.wavpool.swipe.SwipeEvents.SuccessfulSwipe
import com.squareup.wavpool.swipe.SwipeEvents.WaitingForR4SlowSignal

import io.reactivex.disposables.CompositeDisposable

import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

import logcat.LogPriority.ERROR
import logcat.LogPriority.INFO
import logcat.logcat

class SquarewaveDecoder(
  private val bus: BadEventSink,
  private val swipeBus: SwipeBus,
  private val mainThread: MainThread,
  private val sampleFeeder: SampleFeeder,
  private val decoder: SignalDecoder,
  private val decoderExecutor: ExecutorService,
  private val sampleProcessor: SampleProcessor,
  private val eventDataForwarder: EventDataForwarder,
  private val logger: SwipeEventLogger,
  private val readerType: ReaderTypeProvider,
  private val cardReaderId: CardReaderId,
  private val headsetListener: HeadsetConnectionListener,
  private val metronLogger: MetronLogger
) : AudioFilter, OnCarrierDetectedListener {

  /**
   * Futures of submitted decodes. Done futures are pruned before each new submission and in
   * finish, so the list holds only work that may still be queued or running.
   */
  private val pendingTasks = LinkedList<Future<*>>()

  /**
   * Set by handleR4Signal and cleared by decide when a signal of another link type arrives. It is
   * only read and written on the decoder executor's threads.
   */
  private var previousR4Signal: SqLinkSignal? = null
  /**
   * Set by start and cleared after the first successful demodulation, so sampleProcessor receives
   * a legacy reader type at most once per start.
   */
  private var shouldSetLegacyReaderType: Boolean = false
  /**
   * Starts with every flag false, so any decision applied before the first headset emission is
   * dropped as "not attached".
   */
  private var headsetConnectionState = HeadsetConnectionState(false, false, false)
  /**
   * Holds the scheduled DELAYED_FAILED runnable so it can be cancelled. It is read and replaced
   * only inside main-thread tasks.
   */
  private var delayedSwipeFailedPost: Runnable? = null
  private val headsetDisposable = CompositeDisposable()

  /**
   * The listener is set before feeding starts so that carrier callbacks from the first samples
   * reach onCarrierDetect. The headset subscription is kept in headsetDisposable and released by
   * finish.
   */
  override fun start(sampleRate: Int) {
    eventDataForwarder.setOnCarrierDetectedListener(this)
    sampleFeeder.start(sampleRate)
    shouldSetLegacyReaderType = true
    headsetDisposable.add(headsetListener.onHeadsetStateChanged().subscribe {
      headsetConnectionState = it
    })
  }

  /**
   * Samples go straight to sampleFeeder; detected carriers come back through onCarrierDetect.
   */
  override fun process(samples: ByteBuffer, bytesRead: Int) = sampleFeeder.process(samples, bytesRead)

  /**
   * Waiting first means every decode has already queued its decision on the main thread before the
   * cancel task is queued. The listener is removed only after the feeder stops.
   */
  override fun finish() {
    blockAndFinishWork()
    cancelDelayedSwipeFailedPost()
    sampleFeeder.finish()
    eventDataForwarder.setOnCarrierDetectedListener(null)
    headsetDisposable.clear()
  }

  private fun blockAndFinishWork() {
    // Finished tasks are dropped here. The loop waits on every task still queued or running.
    clearPendingAndDoneTasks()
    for (pending in pendingTasks) {
      if (!pending.isCancelled) {
        try {
          pending.get()
        } catch (e: Exception) {
          // Should never happen; decoding exceptions are already handled.
          throw RuntimeException(e)
        }
      }
    }
    // Every remaining future is now done, and cancelled futures also count as done, so this
    // empties the list.
    clearPendingAndDoneTasks()
  }

  // Runs on the main thread, after every decision already posted there, so it also withdraws a
  // delayed failure that an earlier signal's decision has yet to store.
  private fun cancelDelayedSwipeFailedPost() = mainThread.execute {
    val post = delayedSwipeFailedPost
    if (post != null) {
      mainThread.cancel(post)
      delayedSwipeFailedPost = null
    }
  }

  override fun onCarrierDetect(signal: Signal) {
    // Finished tasks are dropped before this one is queued; earlier signals still queued or
    // decoding are kept, so each is decided.
    clearPendingAndDoneTasks()
    // The Runnable wrapper makes the future's result null. Completion only marks that the decode,
    // its decision and its logging have finished.
    val future = decoderExecutor.submit(Runnable { decodeSignalInBackground(signal) })
    pendingTasks.add(future)
  }

  private fun clearPendingAndDoneTasks() {
    val iterator = pendingTasks.listIterator()
    while (iterator.hasNext()) {
      val pending = iterator.next()
      // A task counts as finished once done. Others stay listed so blockAndFinishWork waits on them.
      if (pending.isDone) {
        iterator.remove()
      }
    }
  }

  /**
   * Exceptions are logged and reported here and never rethrown, so a failed decode still completes
   * its future normally and finish does not throw for it.
   */
  private fun decodeSignalInBackground(signal: Signal) {
    try {
      decodeInBackgroundThrowing(signal)
    } catch (e: Exception) {
      logcat(ERROR) { "Error decoding: ${getStackTraceString(e)}" }
      metronLogger.error(e, CONNECTED_DEVICES, "Error processing swipe")
    }
  }

  @Throws(Exception::class) private fun decodeInBackgroundThrowing(signal: Signal) {
    // The wall-clock start goes to decide for comparing R4 signals. nanoTime gives only the decode
    // duration.
    val startedDecodingInMs = System.currentTimeMillis()
    val nowNanos = System.nanoTime()

    // A failure delayed by an earlier R4_FAST signal is withdrawn before this signal is judged. If
    // this signal also yields DELAYED_FAILED, applyDecision schedules a new one.
    cancelDelayedSwipeFailedPost()

    val demodResult = decode(signal)

    val earlyPacket = signal.eventBuilder.carrier_detect_info.is_early_packet
    val signalFoundBuilder = signal.signalFoundBuilder
    // If is_early_packet is null, the !! throws, decodeSignalInBackground logs it, and no decision
    // is applied or logged.
    val decision = decide(startedDecodingInMs, demodResult, signalFoundBuilder, earlyPacket!!)

    applyDecision(decision, demodResult)
    // Example: 2,500,000 ns elapsed gives 2500 µs.
    val decodingDurationInUs = ((System.nanoTime() - nowNanos) / 1000).toInt()
    logEvent(signal, decision, decodingDurationInUs)
  }

  private fun decode(signal: Signal): DemodResult {
    val demodResult = decoder.decode(signal)
    // The signal is zeroized right after demodulation; only its builders are read afterwards.
    signal.zeroize()

    if (shouldSetLegacyReaderType && demodResult.isSuccessfulDemod()) {
      sampleProcessor.setLegacyReaderType(signal.signalFoundBuilder.reader_type)
      shouldSetLegacyReaderType = false
    }

    return demodResult
  }

  /**
   * Checks run in a fixed order and the first match wins. For example, a successful demod that is
   * actively ignored returns IGNORED_NO_ACTION even with an O1_FLASH_ERROR packet.
   */
  @Throws(Exception::class) private fun decide(
    startedDecodingInMs: Long,
    result: DemodResult,
    signalFoundBuilder: SignalFound.Builder,
    isEarly: Boolean
  ): SignalFound.Decision {

    // R6 readers return before any other check, so previousR4Signal is left untouched for them.
    if (readerType.getReaderType() == ReaderType.R6) {
      return SignalFound.Decision.IGNORED_NO_ACTION
    }

    // A failed demod that is not judged to be noise falls through and ends as SWIPE_FAILED unless
    // an earlier case matches.
    if (!result.isSuccessfulDemod() && result.isProbablyNoise()) {
      return SignalFound.Decision.IGNORED_NOISE
    }

    // The decoded link type wins; classified_link_type is used only when the decoded type is
    // UNKNOWN_SIGNAL.
    val likelyLinkType =
      if (signalFoundBuilder.link_type !== SignalFound.LinkType.UNKNOWN_SIGNAL)
        signalFoundBuilder.link_type
      else
        signalFoundBuilder.classified_link_type

    if (likelyLinkType === SignalFound.LinkType.R4_FAST || likelyLinkType === SignalFound.LinkType.R4_SLOW) {
      return handleR4Signal(startedDecodingInMs, result, signalFoundBuilder, likelyLinkType)
    }

    // Only keep reference to the previous R4 signal, forget about it now.
    previousR4Signal = null

    // An early O1_GENERAL_ERROR packet produces no failure event.
    if (isEarly && signalFoundBuilder.packet_type === SignalFound.PacketType.O1_GENERAL_ERROR) {
      return SignalFound.Decision.IGNORED_NO_ACTION
    }

    if (result.isSuccessfulDemod() && result.isActivelyIgnored()) {
      return SignalFound.Decision.IGNORED_NO_ACTION
    }

    if (signalFoundBuilder.packet_type === O1_FLASH_ERROR) {
      return SignalFound.Decision.DEAD_READER
    }

    return if (result.isSuccessfulDemod() && result.hasCard())
      SignalFound.Decision.SWIPE_SUCCESS
    else
      SignalFound.Decision.SWIPE_FAILED
  }

  /**
   * Ignored signals give DELAYED_FAILED only for a failed R4_FAST demod, otherwise
   * IGNORED_NO_ACTION. Signals that are not ignored give SWIPE_FAILED on a failed demod, and after
   * that the packet type decides.
   */
  @Throws(Exception::class) private fun handleR4Signal(
    startedDecodingInMs: Long,
    result: DemodResult,
    signalFoundBuilder: SignalFound.Builder,
    likelyLinkType: SignalFound.LinkType
  ): SignalFound.Decision {
    val currentSignal =
      SqLinkSignal(result, signalFoundBuilder, likelyLinkType, startedDecodingInMs)
    // The comparison uses the earlier signal before it is replaced, so each signal is judged only
    // against its immediate R4 predecessor.
    val shouldIgnoreSignal = currentSignal.shouldBeIgnored(previousR4Signal)
    // Remember this signal.
    previousR4Signal = currentSignal

    return if (shouldIgnoreSignal) {
      if (!result.isSuccessfulDemod()
        && likelyLinkType === SignalFound.LinkType.R4_FAST) {
        SignalFound.Decision.DELAYED_FAILED
      } else {
        SignalFound.Decision.IGNORED_NO_ACTION
      }
    } else if (!result.isSuccessfulDemod()) {
      SignalFound.Decision.SWIPE_FAILED
    } else if (result.isActivelyIgnored()) {
      SignalFound.Decision.IGNORED_NO_ACTION
    } else when (signalFoundBuilder.packet_type) {
      SignalFound.PacketType.R4_AWAKE -> SignalFound.Decision.IGNORED_NO_ACTION
      SignalFound.PacketType.R4_CARD_DATA -> if (result.hasCard())
        SignalFound.Decision.SWIPE_SUCCESS
      else
        SignalFound.Decision.SWIPE_FAILED
      SignalFound.PacketType.R4_BLANK -> SignalFound.Decision.IGNORED_NO_ACTION
      SignalFound.PacketType.R4_DEAD -> SignalFound.Decision.DEAD_READER
      else -> throw IllegalStateException(
        "Unexpected packet type: " + signalFoundBuilder.packet_type
      )
    }
  }

  private fun applyDecision(
    decision: SignalFound.Decision,
    result: DemodResult
  ) {
    // The demod result is captured and read later on the main thread, not on the decoder thread.
    mainThread.execute {
      // This also drops DELAYED_FAILED, so no delayed failure is scheduled while the reader is
      // detached.
      if (!headsetConnectionState.isReaderConnected) {
        logcat(INFO) {
          "Demodulated signal with $decision, but headset not attached. Ignoring."
        }
        return@execute
      }

      when (decision) {
        SignalFound.Decision.SWIPE_SUCCESS -> {

          val card = result.getCard()
          val hasTrack1Data = result.hasTrack1Data()
          val hasTrack2Data = result.hasTrack2Data()

          val currentReaderType = readerType.getReaderType()
          // The reader type is read on the main thread; types that map to UNKNOWN_OR_NOT_SUPPORTED
          // post no success event.
          if (mapToCardreaderType(currentReaderType) !== UNKNOWN_OR_NOT_SUPPORTED) {
            val type = mapToCardreaderType(readerType.getReaderType())
            swipeBus.post(
              SuccessfulSwipe(
                cardReaderId = cardReaderId,
                card = card,
                hasTrack1Data = hasTrack1Data,
                hasTrack2Data = hasTrack2Data,
                cardreaderType = type
              )
            )
          }
        }
        SignalFound.Decision.IGNORED_NOISE, SignalFound.Decision.IGNORED_NO_ACTION -> {
        }
        SignalFound.Decision.SWIPE_FAILED -> {
          swipeBus.post(SwipeEvents.FailedSwipe.fromDemodResult(result))
        }
        SignalFound.Decision.DELAYED_FAILED -> {
          // The runnable is kept so cancelDelayedSwipeFailedPost can withdraw it. If it runs, it
          // posts a failure built from a fresh failedDemod rather than from this result.
          delayedSwipeFailedPost = Runnable {
            swipeBus.post(SwipeEvents.FailedSwipe.fromDemodResult(DemodResult.failedDemod()))
          }
          mainThread.executeDelayed(delayedSwipeFailedPost!!, R4_SIGNAL_WINDOW)
          // The waiting notice goes on bus, while the eventual failure goes on swipeBus.
          bus.post(WaitingForR4SlowSignal())
        }
        SignalFound.Decision.DEAD_READER -> bus.post(ContactSupport())
      }
    }
  }

  @Throws(Exception::class) private fun logEvent(
    signal: Signal,
    decision: SignalFound.Decision,
    decodingDurationInUs: Int
  ) {
    val packetType = signal.signalFoundBuilder.packet_type
    // R4_BLANK packets are never logged, although they are still decided and applied.
    if (packetType === SignalFound.PacketType.R4_BLANK) return

    val eventLog = buildEventLog(signal, decision, decodingDurationInUs)
    logger.logReaderCarrierDetectEvent(eventLog)
  }

  private fun mapToCardreaderType(type: ReaderType): CardreaderType = when (type) {
    ReaderType.R4 -> CardreaderType.R4
    ReaderType.R6 -> UNKNOWN_OR_NOT_SUPPORTED
    ReaderType.R12 -> CardreaderType.R12
    ReaderType.X2 -> CardreaderType.X2
    ReaderType.MCR -> CardreaderType.ECR
    ReaderType.T2 -> CardreaderType.T2
    ReaderType.T3 -> CardreaderType.T3A
    ReaderType.R41 -> CardreaderType.R4
    ReaderType.R42 -> CardreaderType.R42
    else -> UNKNOWN_OR_NOT_SUPPORTED
  }

  private fun buildEventLog(
    signal: Signal,
    decision: SignalFound.Decision,
    decodingDurationInUs: Int
  ): ReaderCarrierDetectEvent {
    val signalFoundBuilder = signal.signalFoundBuilder
    // The signal length is in microseconds: 4410 samples at 44100 Hz gives 100000 µs. A null
    // sample_rate throws here.
    val sampleDuration =
      signal.eventBuilder.carrier_detect_info.num_samples * 1000000f / signalFoundBuilder.sample_rate!!
    // With a 2500 µs decode that becomes 100000 + 50 + 2500 = 102550 µs.
    val signalStartToDecisionDurationInUs =
      sampleDuration.toInt() + CARRIER_DETECT_START_NUM_SAMPLES_IN_US + decodingDurationInUs
    signalFoundBuilder.signal_start_to_decision_duration_in_us =
      signalStartToDecisionDurationInUs
    signalFoundBuilder.decision = decision

    val eventBuilder = signal.eventBuilder
    // The signal's own builders are mutated, so the signal now carries the decision and the
    // timing.
    eventBuilder.signal_found = signalFoundBuilder.build()

    return eventBuilder.build()
  }

  // for testing - expose private method
  fun testApplyDecision(
    decision: SignalFound.Decision,
    result: DemodResult
  ) = applyDecision(decision, result)

  companion object {

    /*
     * Maximum number of ms to wait for an R4_SLOW signal.
     */
    private const val R4_SIGNAL_WINDOW: Long = 1885

    // A fixed number of microseconds that buildEventLog adds between signal start and decision.
    private const val CARRIER_DETECT_START_NUM_SAMPLES_IN_US = 50

    // Returns an empty string when the cause chain contains an UnknownHostException.
    fun getStackTraceString(tr: Throwable?): String {
      if (tr == null) {
        return ""
      }
      // The whole cause chain is walked, not just the top throwable. Otherwise the full trace,
      // including its causes, is printed into a string.
      var cause: Throwable? = tr
      while (cause != null) {
        if (cause is UnknownHostException) {
          return ""
        }
        cause = cause.cause
      }
      val stringWriter = StringWriter()
      val printWriter = PrintWriter(stringWriter)
      tr.printStackTrace(printWriter)
      printWriter.flush()
      return stringWriter.toString()
    }
  }
}
