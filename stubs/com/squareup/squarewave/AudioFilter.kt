// Stand-in for the maker's squarewave library: a consumer of recorded audio.
package com.squareup.squarewave

import java.nio.ByteBuffer

/** Takes the audio of one recording: [start], then [process] for each buffer read, then [finish]. */
interface AudioFilter {
  fun start(sampleRate: Int)

  fun process(samples: ByteBuffer, bytesRead: Int)

  fun finish()
}
