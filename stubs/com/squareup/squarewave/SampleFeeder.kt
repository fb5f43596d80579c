// Stand-in for the maker's squarewave library: turns recorded bytes into samples for the processor.
package com.squareup.squarewave

import com.squareup.squarewave.gum.SampleProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads 16-bit little-endian mono PCM and hands the samples to [processor]. */
class SampleFeeder(private val processor: SampleProcessor) {
  fun start(sampleRate: Int) = processor.start(sampleRate)

  fun process(samples: ByteBuffer, bytesRead: Int) {
    val pcm = samples.duplicate().order(ByteOrder.LITTLE_ENDIAN)
    processor.process(ShortArray(bytesRead / 2) { pcm.getShort(it * 2) })
  }

  fun finish() = processor.finish()
}
