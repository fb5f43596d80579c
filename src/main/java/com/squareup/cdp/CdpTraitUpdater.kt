package com.squareup.cdp

/** Sets a trait that the CDP messages sent from now on carry. */
interface CdpTraitUpdater {
  fun set(
    key: String,
    value: String,
  )
}
