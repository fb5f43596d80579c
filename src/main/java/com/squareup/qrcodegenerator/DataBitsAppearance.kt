package com.squareup.qrcodegenerator

/** How the dark modules of a QR code are drawn. */
enum class DataBitsAppearance {
  /** Squares. */
  STANDARD,

  /** Shapes that join their dark neighbours, rounded on their free corners. */
  CONNECTED,

  /** Ellipses. */
  ROUNDED,
}
