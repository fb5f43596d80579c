/*
 * Tests HieroglyphKeyFetchWorker through a small StatefulWorkflow that retries on fetch errors.
 * The provider is a RealHieroglyphKeyProvider whose key lifetime and failure the tests set, and
 * whose recorded provision requests they read. Each fetch call renders the workflow in the test's
 * background scope and collects its outputs over one virtual minute. The workflow state counts
 * errors and sets both the worker's retry count and its backoff. Key lifetimes are chosen around a
 * two-hour buffer: three or five hours give ready keys, and one hour gives expired ones.
 */
package com.squareup.posencryption

import com.squareup.featureflags.FeatureFlagsClient
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyError.KeyExpired
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyError.KeyFetchDenied
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyError.KeyFetchError
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyError.UnrecoverableKeyFetchError
import com.squareup.posencryption.HieroglyphKeyFetchWorkerState.KeyReady
import com.squareup.posencryption.RealHieroglyphKeyProvider.BackendDenyException
import com.squareup.posencryption.RealHieroglyphKeyProvider.Companion.DEFAULT_KEYTYPE_LIST
import com.squareup.posencryption.RealHieroglyphKeyProvider.Companion.KEYTYPE_LIST_WITHOUT_PIN
import com.squareup.workflow1.Snapshot
import com.squareup.workflow1.StatefulWorkflow
import com.squareup.workflow1.renderWorkflowIn
import com.squareup.workflow1.runningWorker
import java.io.IOException
import java.util.concurrent.TimeUnit.HOURS
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class HieroglyphKeyFetchWorkerTest {
  /**
   * Shared by every worker and every test, so setting a flag before fetch changes which key types
   * are requested.
   */
  private val flags = FeatureFlagsClient()

  /** Runs the worker, and again with the next retry count and a longer backoff after each fetch error. */
  private inner class KeyFetchWorkflow(val provider: HieroglyphKeyProvider) :
    StatefulWorkflow<Unit, Int, HieroglyphKeyFetchWorkerState, Int>() {
    // The state is the number of fetch errors seen so far, starting at zero.
    override fun initialState(props: Unit, snapshot: Snapshot?) = 0

    override fun render(renderProps: Unit, renderState: Int, context: RenderContext): Int {
      // The retry count equals the state, and the backoff is 1000 ms times the state. For example,
      // the first run has no delay and the third waits 2 seconds, all well within the minute that
      // settle advances.
      val worker = HieroglyphKeyFetchWorker(false, renderState, 1_000L * renderState, provider, flags, EmptyCoroutineContext)
      context.runningWorker(worker) { result ->
        action("key-fetched") { if (result == KeyFetchError) state += 1 else setOutput(result) }
      }
      return renderState
    }

    override fun snapshotState(state: Int): Snapshot? = null
  }

  /** Runs the root and its workers (in the background scope, which advanceUntilIdle skips) for a virtual minute. */
  private fun TestScope.settle() {
    advanceTimeBy(60_000)
    runCurrent()
  }

  private fun TestScope.fetch(provider: HieroglyphKeyProvider): List<HieroglyphKeyFetchWorkerState> {
    val outputs = mutableListOf<HieroglyphKeyFetchWorkerState>()
    // backgroundScope is cancelled when runTest ends, so the workflow needs no explicit stop.
    renderWorkflowIn(KeyFetchWorkflow(provider), backgroundScope, MutableStateFlow(Unit)) { outputs += it }
    settle()
    return outputs
  }

  @Test fun provisionsPanKeysAndReportsTimeLeftBeforeTheBuffer() = runTest {
    val server = RealHieroglyphKeyProvider(keyLifetimeMillis = HOURS.toMillis(3))
    val outputs = fetch(server)

    // Without the scope-rule flag, only the list without PIN key types is provisioned.
    assertEquals(listOf(KEYTYPE_LIST_WITHOUT_PIN), server.provisionRequests)
    val ready = outputs.single() as KeyReady
    // Three hours of key life, less the two-hour buffer.
    assertTrue(ready.timeUntilExpiration in HOURS.toMillis(1) - 60_000..HOURS.toMillis(1))
  }

  @Test fun pinScopeAsksForPinKeysAndValidKeysAreNotFetchedAgain() = runTest {
    flags.set(HieroglyphKeyScopeRuleFlag, true)
    val server = RealHieroglyphKeyProvider(keyLifetimeMillis = HOURS.toMillis(5))
    // Preloads keys for the list without PIN key types, which becomes the first recorded request.
    server.provisionIpekKey(KEYTYPE_LIST_WITHOUT_PIN, forceFetch = false)

    assertTrue(fetch(server).single() is KeyReady)
    assertTrue(fetch(server).single() is KeyReady)
    // Two fetches add only one request, for the default list, so the second fetch reused the keys
    // the first one provisioned.
    assertEquals(listOf(KEYTYPE_LIST_WITHOUT_PIN, DEFAULT_KEYTYPE_LIST), server.provisionRequests)
  }

  @Test fun keysInsideTheBufferAreExpired() = runTest {
    val server = RealHieroglyphKeyProvider(keyLifetimeMillis = HOURS.toMillis(1))
    // A one-hour key already falls inside the two-hour buffer.
    assertEquals(listOf(KeyExpired), fetch(server))
  }

  @Test fun deniedFetchCarriesTheServersMessage() = runTest {
    val server = RealHieroglyphKeyProvider(keyLifetimeMillis = HOURS.toMillis(3))
    server.failure = BackendDenyException("contact-support", "Device blocked", "Call support")
    // A denial that carries its first argument becomes KeyFetchDenied holding all three strings,
    // and produces no retry.
    assertEquals(listOf(KeyFetchDenied("contact-support", "Device blocked", "Call support")), fetch(server))
  }

  @Test fun failingFetchIsUnrecoverableAfterFourAttempts() = runTest {
    val server = RealHieroglyphKeyProvider(keyLifetimeMillis = HOURS.toMillis(3))
    // A denial without a description counts as an ordinary fetch error.
    server.failure = BackendDenyException(null, "Device blocked", "")
    val first = fetch(server)
    server.failure = IOException("key server unreachable")
    val second = fetch(server)

    assertEquals(listOf(UnrecoverableKeyFetchError), first)
    assertEquals(listOf(UnrecoverableKeyFetchError), second)
    // Each run makes four attempts before reporting UnrecoverableKeyFetchError, so two runs record
    // eight requests.
    assertEquals(8, server.provisionRequests.size)
  }
}
