package com.squareup.qrcodegenerator.custom

/** A part of a QR code's data area that is drawn on its own. */
abstract class QrDataComponent
