package com.squareup.wavpool.swipe

import com.squareup.protos.client.bills.CardData.ReaderType

/** The type of the headset-jack reader in use. */
fun interface ReaderTypeProvider {
  fun getReaderType(): ReaderType
}
