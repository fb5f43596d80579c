package com.squareup.headset

import io.reactivex.Observable

/** Tells what is plugged into the headset jack, each time that changes. */
fun interface HeadsetConnectionListener {
  fun onHeadsetStateChanged(): Observable<HeadsetConnectionState>
}
