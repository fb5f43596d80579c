package com.squareup.qrcodegenerator.custom

/** The module in column [x] and row [y] of a QR code whose dark modules are set in [modules]. */
class QrCodeBit(
  private val modules: Array<BooleanArray>,
  val x: Int,
  val y: Int,
) {
  /** Whether the module is dark. Positions outside the code are never set. */
  fun isSet(): Boolean = modules.getOrNull(y)?.getOrNull(x) == true

  val left: QrCodeBit get() = QrCodeBit(modules, x - 1, y)
  val up: QrCodeBit get() = QrCodeBit(modules, x, y - 1)
  val right: QrCodeBit get() = QrCodeBit(modules, x + 1, y)
  val down: QrCodeBit get() = QrCodeBit(modules, x, y + 1)
}
