/*
 * Wraps a response result as either a success to handle or a failure to show, with failures built
 * from a ReceivedResponse. handle sends the value to exactly one of two consumers. map transforms
 * the payload and keeps the headers. The companion supplies an Rx transformer that drops failures,
 * and helpers that turn a success into a Rejected failure based on a predicate.
 */
package com.squareup.receiving

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Consumer
import okhttp3.Headers

/**
 * Either a successful response to handle or a failure to show.
 */
sealed class SuccessOrFailure<out T> {

  data class HandleSuccess<T>(val response: T) : SuccessOrFailure<T>() {
    /**
     * Success headers are a mutable field set after construction, so map and rejectIfNot copy them
     * across by hand; being declared in the body, they are left out of data-class equality.
     */
    override var responseHeaders: Headers? = null

    override fun handle(
      onSuccess: Consumer<in T>,
      onFailure: Consumer<in ShowFailure<out T>>
    ) {
      onSuccess.accept(response)
    }
  }

  data class ShowFailure<T>(
    val received: ReceivedResponse<T>
  ) : SuccessOrFailure<T>() {
    /**
     * Constructing a failure from an Accepted response throws, so a ShowFailure only ever wraps an
     * Error or a Rejected response; Rejected is never retryable.
     */
    val retryable: Boolean = when (received) {
      is ReceivedResponse.Error -> received.retryable
      is ReceivedResponse.Okay.Rejected -> false
      is ReceivedResponse.Okay.Accepted -> throw IllegalArgumentException()
    }

    override val responseHeaders: Headers?
      get() = received.responseHeaders

    override fun handle(
      onSuccess: Consumer<in T>,
      onFailure: Consumer<in ShowFailure<out T>>
    ) {
      onFailure.accept(this)
    }
  }

  fun <S> map(mapper: (T) -> S): SuccessOrFailure<S> = when (this) {
    is HandleSuccess -> HandleSuccess(
        response = mapper(response)
    ).also { it.responseHeaders = responseHeaders }
    is ShowFailure -> ShowFailure(
        received = received.map(mapper)
    )
  }

  abstract fun handle(
    onSuccess: Consumer<in T>,
    onFailure: Consumer<in ShowFailure<out T>>
  )

  /**
   * Returns the payload for a success or for a Rejected failure, where a response arrived but was
   * refused, and null for an Error.
   */
  fun getOkayResponse(): T? = when (this) {
    is HandleSuccess -> response
    is ShowFailure -> {
      (received as? ReceivedResponse.Okay.Rejected)?.response
    }
  }

  /**
   * Headers associated with this response, if any.
   */
  open val responseHeaders: Headers? get() = null

  companion object {
    /**
     * The cast is unchecked because ofType filters on the raw HandleSuccess class and the type
     * argument is lost.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> filterSuccess() = ObservableTransformer<SuccessOrFailure<T>, T> { upstream ->
      upstream.ofType(HandleSuccess::class.java)
          .map { it.response as T }
    }

    fun <T> Observable<SuccessOrFailure<T>>.filterSuccess() = compose(SuccessOrFailure.filterSuccess<T>())

    /**
     * Converts this result to failure if it is a [HandleSuccess] with a response
     * that does not match [isSuccessful].
     */
    @JvmStatic fun <T> SuccessOrFailure<out T>.rejectIfNot(
      isSuccessful: (T) -> Boolean
    ): SuccessOrFailure<T> = if (this is HandleSuccess && !isSuccessful(response)) {
      // The rejected payload keeps the original success headers before it is turned back into a
      // SuccessOrFailure.
      ReceivedResponse.Okay.Rejected(response)
          .also { it.responseHeaders = responseHeaders }
          .toSuccessOrFailure()
    } else {
      // Failures, and successes that pass the predicate, are returned unchanged.
      this
    }

    /**
     * Converts this result to failure if it is a [HandleSuccess] with a response
     * that matches [isFailure].
     */
    fun <T> SuccessOrFailure<out T>.rejectIf(
      isFailure: (T) -> Boolean
    ): SuccessOrFailure<T> = rejectIfNot { !isFailure(it) }
  }
}
