package com.squareup.receiving

import okhttp3.Headers

/**
 * What came back from a request: an okay response the server accepted or rejected, or an error.
 */
sealed class ReceivedResponse<out T> {

  /** Headers of the response, if any; mutable so that copies can carry them. */
  var responseHeaders: Headers? = null

  sealed class Okay<out T>(val response: T) : ReceivedResponse<T>() {
    class Accepted<out T>(response: T) : Okay<T>(response)

    class Rejected<out T>(response: T) : Okay<T>(response)
  }

  /** No usable response. Only an error can be retried. */
  class Error(val retryable: Boolean) : ReceivedResponse<Nothing>()

  /** Maps the body of an okay response, keeping its kind and headers. */
  fun <S> map(mapper: (T) -> S): ReceivedResponse<S> = when (this) {
    is Okay.Accepted -> Okay.Accepted(mapper(response))
    is Okay.Rejected -> Okay.Rejected(mapper(response))
    is Error -> this
  }.also { it.responseHeaders = responseHeaders }

  /** An accepted response is a success to handle, with its headers; anything else is a failure to show. */
  fun toSuccessOrFailure(): SuccessOrFailure<T> = when (this) {
    is Okay.Accepted -> SuccessOrFailure.HandleSuccess(response).also { it.responseHeaders = responseHeaders }
    else -> SuccessOrFailure.ShowFailure(this)
  }
}
