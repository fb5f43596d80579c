// Stand-in for the maker's squarewave library: hands carrier-detected signals to a listener.
package com.squareup.squarewave

import com.squareup.protos.client.bills.CardData.ReaderType
import com.squareup.protos.logging.events.swipe_experience.CarrierDetectInfo
import com.squareup.protos.logging.events.swipe_experience.ReaderCarrierDetectEvent
import com.squareup.protos.logging.events.swipe_experience.SignalFound

class EventDataForwarder {
  @Volatile private var listener: OnCarrierDetectedListener? = null

  fun setOnCarrierDetectedListener(listener: OnCarrierDetectedListener?) {
    this.listener = listener
  }

  /** Wraps [samples] with the event data known before decoding and hands them on. */
  fun forward(samples: ShortArray, sampleRate: Int, isEarly: Boolean, readerType: ReaderType?) {
    val event = ReaderCarrierDetectEvent.Builder(CarrierDetectInfo(isEarly, samples.size))
    val signalFound = SignalFound.Builder().apply {
      sample_rate = sampleRate
      reader_type = readerType
    }
    listener?.onCarrierDetect(Signal(samples, event, signalFound))
  }

  interface OnCarrierDetectedListener {
    fun onCarrierDetect(signal: Signal)
  }
}
