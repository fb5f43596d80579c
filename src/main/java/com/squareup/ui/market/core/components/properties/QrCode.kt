/*
 * QR code types, each passed to mapQrCodeStyle.
 */
package com.squareup.ui.market.core.components.properties

object QrCode {
  enum class Type { NORMAL, BRANDED }
}
