package com.squareup.sdk.mobilepayments.core

/** Receives the result of an operation that ends later. */
fun interface Callback<T> {
  fun onResult(result: T)
}

sealed class Result<out S, out E> {
  data class Success<S>(val value: S) : Result<S, Nothing>()

  data class Failure<E>(val errorCode: E, val errorMessage: String) : Result<Nothing, E>()
}
