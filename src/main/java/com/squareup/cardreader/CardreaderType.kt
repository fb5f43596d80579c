/*
 * Names the reader models, with one value for unknown or unsupported ones.
 */
package com.squareup.cardreader

enum class CardreaderType {
  UNKNOWN_OR_NOT_SUPPORTED,
  R4,
  R12,
  X2,
  ECR,
  T2,
  T3A,
  R42,
}
