/*
 * Checks how received responses become SuccessOrFailure values and how those values are filtered,
 * rejected and mapped. Most values come from accepted, which stamps one shared Headers instance on
 * the response, so the assertSame checks can show that headers are carried over as the same
 * object.
 */
package com.squareup.receiving

import com.squareup.receiving.SuccessOrFailure.Companion.filterSuccess
import com.squareup.receiving.SuccessOrFailure.Companion.rejectIf
import com.squareup.receiving.SuccessOrFailure.Companion.rejectIfNot
import com.squareup.receiving.SuccessOrFailure.HandleSuccess
import com.squareup.receiving.SuccessOrFailure.ShowFailure
import io.reactivex.Observable
import okhttp3.Headers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SuccessOrFailureTest {
  /**
   * A single instance shared by every accepted response; the assertSame checks rely on its
   * identity, not just on equal contents.
   */
  private val headers = Headers(listOf("Request-Id" to "42"))

  /**
   * Sets the headers on the Accepted response before converting it, so the resulting success
   * carries them.
   */
  private fun accepted(body: String) =
    ReceivedResponse.Okay.Accepted(body).also { it.responseHeaders = headers }.toSuccessOrFailure()

  @Test fun filterSuccessPassesOnlyAcceptedBodies() {
    val responses: Observable<SuccessOrFailure<String>> = Observable.just(
      accepted("a"),
      ReceivedResponse.Okay.Rejected("no").toSuccessOrFailure(),
      ReceivedResponse.Error(retryable = true).toSuccessOrFailure(),
      accepted("b"),
    )

    // Only the two Accepted bodies come through, in order; the Rejected and Error items are
    // dropped and the stream still completes.
    responses.filterSuccess().test().assertValues("a", "b").assertComplete()
  }

  @Test fun rejectionTurnsSuccessIntoRejectedFailureWithItsHeaders() {
    // The predicate matches "bad", so the success becomes a failure whose okay response is the
    // body "bad", as the handle call shows.
    val rejected = accepted("bad").rejectIf { it == "bad" }
    val handled = mutableListOf<String>()
    rejected.handle({ handled += "success $it" }, { handled += "failure ${it.getOkayResponse()}" })

    assertEquals(listOf("failure bad"), handled)
    // A failure made by rejectIf is not retryable.
    assertFalse((rejected as ShowFailure).retryable)
    assertSame(headers, rejected.responseHeaders)
    // rejectIfNot with a predicate that holds leaves the success unchanged.
    assertTrue(accepted("good").rejectIfNot { it == "good" } is HandleSuccess)
  }

  @Test fun failuresKeepRetryabilityAndMapKeepsHeaders() {
    // An Error becomes a ShowFailure that keeps its retryable flag and has no okay response.
    val error = ReceivedResponse.Error(retryable = true).toSuccessOrFailure() as ShowFailure
    assertTrue(error.retryable)
    assertEquals(null, error.getOkayResponse())

    val mapped = accepted("abc").map { it.length }
    assertEquals(HandleSuccess(3), mapped)
    assertSame(headers, mapped.responseHeaders)
    // map also works on a failure built from a Rejected response: the body "abc" maps to its
    // length 3, and the headers stay the same instance.
    val mappedRejection = ShowFailure(ReceivedResponse.Okay.Rejected("abc").also { it.responseHeaders = headers })
      .map { it.length }
    assertEquals(3, mappedRejection.getOkayResponse())
    assertSame(headers, mappedRejection.responseHeaders)
  }
}
