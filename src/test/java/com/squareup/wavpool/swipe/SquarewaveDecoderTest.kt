/*
 * Robolectric tests that feed synthetic audio to SquarewaveDecoder. packet builds a reader packet
 * as a list of byte values ending in an XOR checksum. play encodes it as a two-level F2F square
 * wave at a chosen number of samples per bit, adds silence and hands it to process as
 * little-endian 16-bit PCM. Decoding runs on a single-thread executor, and decisions are posted to
 * a MainThread backed by a main-looper Handler. A settled play therefore waits for the executor
 * and then idles the looper. Swipes, bus events, logged carrier-detect events and reported errors
 * are collected. tearDown finishes the decoder and fails if any error is left unhandled.
 */
package com.squareup.wavpool.swipe

import android.os.Handler
import android.os.Looper
import com.squareup.cardreader.CardReaderId
import com.squareup.cardreader.CardreaderType
import com.squareup.headset.HeadsetConnectionState
import com.squareup.protos.client.bills.CardData.ReaderType
import com.squareup.protos.logging.events.swipe_experience.ReaderCarrierDetectEvent
import com.squareup.protos.logging.events.swipe_experience.SignalFound.Decision.DEAD_READER
import com.squareup.protos.logging.events.swipe_experience.SignalFound.Decision.IGNORED_NOISE
import com.squareup.protos.logging.events.swipe_experience.SignalFound.Decision.IGNORED_NO_ACTION
import com.squareup.protos.logging.events.swipe_experience.SignalFound.Decision.SWIPE_FAILED
import com.squareup.protos.logging.events.swipe_experience.SignalFound.Decision.SWIPE_SUCCESS
import com.squareup.protos.logging.events.swipe_experience.SignalFound.LinkType
import com.squareup.protos.logging.events.swipe_experience.SignalFound.LinkType.O1
import com.squareup.protos.logging.events.swipe_experience.SignalFound.LinkType.R4_FAST
import com.squareup.protos.logging.events.swipe_experience.SignalFound.LinkType.R4_SLOW
import com.squareup.protos.logging.events.swipe_experience.SignalFound.PacketType
import com.squareup.protos.logging.events.swipe_experience.SignalFound.PacketType.O1_CARD_DATA
import com.squareup.protos.logging.events.swipe_experience.SignalFound.PacketType.O1_FLASH_ERROR
import com.squareup.protos.logging.events.swipe_experience.SignalFound.PacketType.R4_BLANK
import com.squareup.protos.logging.events.swipe_experience.SignalFound.PacketType.R4_CARD_DATA
import com.squareup.squarewave.EventDataForwarder
import com.squareup.squarewave.SampleFeeder
import com.squareup.squarewave.SignalDecoder
import com.squareup.squarewave.decode.Card
import com.squareup.squarewave.gum.SampleProcessor
import com.squareup.thread.executor.MainThread
import com.squareup.wavpool.swipe.SwipeEvents.ContactSupport
import com.squareup.wavpool.swipe.SwipeEvents.FailedSwipe
import com.squareup.wavpool.swipe.SwipeEvents.SuccessfulSwipe
import com.squareup.wavpool.swipe.SwipeEvents.WaitingForR4SlowSignal
import io.reactivex.subjects.BehaviorSubject
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SquarewaveDecoderTest {
  private val swipes = ArrayList<SwipeEvents>()
  private val busEvents = ArrayList<Any>()
  /**
   * Thread-safe lists for logged events and errors, unlike the swipe and bus lists.
   */
  private val logged = CopyOnWriteArrayList<ReaderCarrierDetectEvent>()
  private val errors = CopyOnWriteArrayList<Throwable>()
  /**
   * Starts fully connected; the decoder reads the latest value through the supplier passed below.
   */
  private val headset = BehaviorSubject.createDefault(HeadsetConnectionState(true, true, true))
  /**
   * Volatile, so a change made by the test is seen by whichever thread calls the reader-type
   * lambda.
   */
  @Volatile private var readerType = ReaderType.R12
  private val executor = Executors.newSingleThreadExecutor()
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Posts to the main looper, so decisions run only when the test idles it. Delayed tasks follow
   * Robolectric's looper clock.
   */
  private val mainThread = object : MainThread {
    override fun execute(command: Runnable) {
      handler.post(command)
    }

    override fun executeDelayed(runnable: Runnable, delayMs: Long) {
      handler.postDelayed(runnable, delayMs)
    }

    override fun cancel(runnable: Runnable) = handler.removeCallbacks(runnable)
  }
  private val forwarder = EventDataForwarder()
  private val processor = SampleProcessor(forwarder)
  /**
   * The arguments in order are the bus sink, swipe sink, main thread, feeder, signal decoder,
   * executor, processor, forwarder, event logger, reader type, reader id 7, headset source and
   * error handler.
   */
  private val decoder = SquarewaveDecoder(
    { busEvents += it }, { swipes += it }, mainThread, SampleFeeder(processor), SignalDecoder(), executor,
    processor, forwarder, { logged += it }, { readerType }, CardReaderId(7), { headset },
    { e, _, _ -> errors += e },
  )

  /**
   * Every test starts at 44100 samples per second.
   */
  @Before fun setUp() = decoder.start(RATE)

  @After fun tearDown() {
    decoder.finish()
    executor.shutdown()
    assertEquals(emptyList<Throwable>(), errors)
  }

  @Test fun decidesEachSignal() {
    // A clean O1 card packet from an R12 gives SWIPE_SUCCESS and the first SuccessfulSwipe.
    play(O1_SPEED, packet(O1, O1_CARD_DATA, "%B4111111111111111^DOE/J^2512$TRACK2"))
    // A checksum off by one gives SWIPE_FAILED and FailedSwipe(false, false).
    play(O1_SPEED, packet(O1, O1_CARD_DATA, "%BNO CARD^\n", checksumError = 1))
    // The same packet with a valid checksum is still SWIPE_FAILED, now posted as FailedSwipe(true,
    // false).
    play(O1_SPEED, packet(O1, O1_CARD_DATA, "%BNO CARD^\n"))
    // No packet type puts 15 in the low nibble, and the decision is IGNORED_NO_ACTION.
    play(O1_SPEED, packet(O1, null, TRACK2))
    // From an R12, a flash error is DEAD_READER and posts the only ContactSupport.
    play(O1_SPEED, packet(O1, O1_FLASH_ERROR))
    // Fifty flat samples are logged as IGNORED_NOISE.
    play(ShortArray(50) { 9000 })
    readerType = ReaderType.UNKNOWN
    // With an unknown reader type, the good swipe is logged as SWIPE_SUCCESS but posts no swipe
    // event.
    play(O1_SPEED, packet(O1, O1_CARD_DATA, TRACK2))
    readerType = ReaderType.R6
    // From an R6, the same flash error is only IGNORED_NO_ACTION, with no bus event.
    play(O1_SPEED, packet(O1, O1_FLASH_ERROR))

    val card = Card("4111111111111111")
    assertEquals(
      listOf(
        SuccessfulSwipe(CardReaderId(7), card, true, true, CardreaderType.R12),
        FailedSwipe(false, false),
        FailedSwipe(true, false),
      ),
      swipes,
    )
    assertEquals(listOf(ContactSupport::class.java), busEvents.map { it.javaClass })
    assertEquals(
      listOf(
        SWIPE_SUCCESS, SWIPE_FAILED, SWIPE_FAILED, IGNORED_NO_ACTION, DEAD_READER, IGNORED_NOISE,
        SWIPE_SUCCESS, IGNORED_NO_ACTION,
      ),
      logged.map { it.signal_found!!.decision },
    )
  }

  @Test fun r4FastFailureWaitsForTheSlowSignal() {
    readerType = ReaderType.R4
    val card = packet(R4_SLOW, R4_CARD_DATA, TRACK2)
    play(FAST, packet(R4_FAST, R4_CARD_DATA, checksumError = 1))
    // A failed fast R4 signal posts WaitingForR4SlowSignal instead of a failed swipe.
    assertEquals(listOf(WaitingForR4SlowSignal::class.java), busEvents.map { it.javaClass })
    play(SLOW, card)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    val success = SuccessfulSwipe(CardReaderId(7), Card("4111111111111111"), false, true, CardreaderType.R4)
    // The slow signal's success replaces the pending failure, so only the success is posted.
    assertEquals(listOf(success), swipes)

    // No slow signal inside the window: the failure is posted when it closes.
    play(FAST, packet(R4_FAST, R4_CARD_DATA, checksumError = 1))
    // The failure falls due 1885 ms of looper time after the settled play: nothing at 1884 ms, the
    // failed swipe at 1885.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1884))
    assertEquals(listOf(success), swipes)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertEquals(listOf(success, FailedSwipe(false, false)), swipes)

    // A fast signal that succeeds is acted on, and its slow copy dropped.
    play(FAST, packet(R4_FAST, R4_CARD_DATA, TRACK2))
    // The fast success is posted at once; its slow copy is logged as IGNORED_NO_ACTION and posts
    // nothing.
    play(SLOW, card)
    assertEquals(listOf(success, FailedSwipe(false, false), success), swipes)
    assertEquals(listOf(SWIPE_SUCCESS, IGNORED_NO_ACTION), logged.takeLast(2).map { it.signal_found!!.decision })

    // A packet type R4 links never carry is an error, reported and not logged.
    val loggedBefore = logged.size
    // O1_CARD_DATA on an R4_FAST link goes to the error handler as an IllegalStateException and is
    // not logged.
    play(FAST, packet(R4_FAST, O1_CARD_DATA, TRACK2))
    assertEquals(listOf(IllegalStateException::class.java), errors.map { it.javaClass })
    assertEquals(loggedBefore, logged.size)
    // Clearing lets tearDown's empty-errors check pass.
    errors.clear()

    // A slow signal decoded before the main thread took the fast one's decision still withdraws it.
    play(FAST, packet(R4_FAST, R4_CARD_DATA, checksumError = 1), settle = false)
    // The fast decision has not reached the main thread yet; this settled play delivers both, and
    // only one more success is posted.
    play(SLOW, card)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals(listOf(success, FailedSwipe(false, false), success, success), swipes)
  }

  @Test fun signalsQueuedBehindADecodeAreEachDecided() {
    val decoding = CountDownLatch(1)
    // The latch holds the single executor thread, so both signals below queue behind it.
    executor.submit { decoding.await() }
    play(O1_SPEED, packet(O1, O1_CARD_DATA, TRACK2), settle = false)
    play(O1_SPEED, packet(O1, O1_CARD_DATA, TRACK2), settle = false)
    decoding.countDown()
    // finish is called while both decodes are still queued, and both decisions still arrive.
    decoder.finish()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(2, swipes.size)
    // Restarted so tearDown finishes a started decoder, as in the other tests.
    decoder.start(RATE)
  }

  @Test fun decisionsWithoutAReaderArePostedNowhereEvenAfterARestart() {
    decoder.finish()
    decoder.start(RATE)
    // With this headset state, decisions are still logged but no swipe or bus event is posted, not
    // even the DEAD_READER one.
    headset.onNext(HeadsetConnectionState(true, false, false))
    play(O1_SPEED, packet(O1, O1_CARD_DATA, TRACK2))
    play(O1_SPEED, packet(O1, O1_FLASH_ERROR))
    assertEquals(emptyList<Any>(), swipes + busEvents)
    assertEquals(listOf(SWIPE_SUCCESS, DEAD_READER), logged.map { it.signal_found!!.decision })

    // Restoring the connected state lets the next swipe through.
    headset.onNext(HeadsetConnectionState(true, true, true))
    play(O1_SPEED, packet(O1, O1_CARD_DATA, TRACK2))
    assertEquals(1, swipes.size)
  }

  @Test fun logsTheTimeFromSignalStartToDecision() {
    readerType = ReaderType.R4
    val samples = play(O1_SPEED, packet(O1, O1_CARD_DATA, TRACK2))
    // With an R4 reader, an O1 signal followed by a blank slow packet yields exactly one log
    // entry. Its sample count matches the first signal's.
    play(SLOW, packet(R4_SLOW, R4_BLANK))

    val event = logged.single()
    assertEquals(samples, event.carrier_detect_info.num_samples)
    val signalUs = samples * 1_000_000 / RATE + 50
    val total = event.signal_found!!.signal_start_to_decision_duration_in_us!!
    // The logged time from signal start to decision must be at least the signal's length and less
    // than a second beyond it.
    assertTrue("$total µs for a $signalUs µs signal", total >= signalUs && total < signalUs + 1_000_000)

    // A throwable whose cause is an UnknownHostException yields an empty string; an ordinary one's
    // text includes its message.
    assertEquals("", SquarewaveDecoder.getStackTraceString(RuntimeException(UnknownHostException())))
    assertTrue(SquarewaveDecoder.getStackTraceString(RuntimeException("x")).contains("x"))
  }

  /** A packet as a reader sends it: type, reader type, length, tracks, and the XOR of all. */
  private fun packet(link: LinkType, type: PacketType?, tracks: String = "", checksumError: Int = 0): List<Int> {
    // The first byte holds the link ordinal in the high nibble and the packet type ordinal, or 15
    // when absent, in the low nibble. It is followed by the R12 ordinal whatever readerType is,
    // the track length and each character code.
    val body = listOf(link.ordinal shl 4 or (type?.ordinal ?: 15), ReaderType.R12.ordinal, tracks.length) +
      tracks.map { it.code }
    // A nonzero checksumError flips bits of the XOR; 1 flips only its lowest bit.
    return body + (body.reduce(Int::xor) xor checksumError)
  }

  /** Plays [bytes] as F2F audio after 16 clocking zeros and a start bit; returns the signal's samples. */
  private fun play(samplesPerBit: Int, bytes: List<Int>, settle: Boolean = true): Int {
    // Sixteen 0 bits, a 1 start bit, each byte most significant bit first, then four trailing 0
    // bits.
    val bits = List(16) { 0 } + 1 + bytes.flatMap { byte -> (7 downTo 0).map { byte shr it and 1 } } + List(4) { 0 }
    var level = 9000
    val samples = bits.flatMap { bit ->
      level = -level
      List(samplesPerBit) { i ->
        if (bit == 1 && i == samplesPerBit / 2) level = -level
        level.toShort()
      }
    }
    play(samples.toShortArray(), settle)
    return samples.size
  }

  /** Records [samples] and some silence, then, if [settle], lets the decision reach the main thread. */
  private fun play(samples: ShortArray, settle: Boolean = true) {
    // RATE / 50 gives 882 silent samples, 20 ms at 44100.
    val pcm = samples + ShortArray(RATE / 50)
    // Two bytes per sample, little-endian.
    val buffer = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    buffer.asShortBuffer().put(pcm)
    decoder.process(buffer, pcm.size * 2)
    if (!settle) return
    // The empty task runs only after every earlier decode on the single executor thread has
    // finished.
    executor.submit {}.get()
    // The looper then runs the decisions already posted, but none of the delayed ones.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private companion object {
    const val RATE = 44100
    /**
     * Samples per bit: 20 for the fast R4 signal, 40 for O1 and 64 for the slow R4 signal.
     */
    const val FAST = 20
    const val O1_SPEED = 40
    const val SLOW = 64
    const val TRACK2 = "\n;4111111111111111=2512?"
  }
}
