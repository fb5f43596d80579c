package com.squareup.ui.market.core.components.error

/** Whether a field is in error, and with which message. */
sealed interface ErrorState {
  data object None : ErrorState

  data class Error(val errorMessage: String) : ErrorState
}
