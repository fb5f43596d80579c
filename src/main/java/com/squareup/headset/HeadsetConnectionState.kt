/*
 * Holds what a HeadsetConnectionListener emits: plug, microphone and reader presence.
 */
package com.squareup.headset

data class HeadsetConnectionState(
  val isPluggedIn: Boolean,
  val hasMicrophone: Boolean,
  val isReaderConnected: Boolean,
)
