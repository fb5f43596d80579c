package com.squareup.navigation.log

/** What screen logs say of a screen. */
interface ScreenLogDetails {
  /** A screen logged under [screenLogName]. */
  interface HasLogName {
    val screenLogName: String
  }
}
