/*
 * Helpers over a reader snapshot. They keep only connected smart readers, merge their
 * per-interaction readiness into one value, and find readers by identifier or by a dipped card.
 * The two @JvmName functions repeat two of the extensions as plain functions that take the state.
 */
package com.squareup.cdx.cardreaderpayments

import com.squareup.cardreaders.Cardreader
import com.squareup.cardreaders.Cardreader.Connected.ConnectedSmart
import com.squareup.cardreaders.Cardreaders.CardreadersState
import com.squareup.cardreaders.InteractionReadiness
import com.squareup.cardreaders.Readiness

internal class CombinedReadiness(val combinedInteractionReadinessState: InteractionReadiness)

/**
 * Per kind of interaction: ready if any smart reader is, else the first reason a connected reader
 * gives, else not connected.
 */
internal fun List<Cardreader>.combineReadiness(): CombinedReadiness {
  val all = filterIsInstance<ConnectedSmart>().map { it.interactionReadiness }
  /**
   * Example: readers reporting NotConnected, another not-ready reason X, and Ready give Ready.
   * Without the Ready reader they give X. With no smart readers the list is empty, so the result
   * is NotConnected.
   */
  fun combine(kind: (InteractionReadiness) -> Readiness): Readiness = all.map(kind).let { readiness ->
    readiness.firstOrNull { it == Readiness.Ready }
      ?: readiness.firstOrNull { it != Readiness.NotReady.NotConnected }
      ?: Readiness.NotReady.NotConnected
  }
  return CombinedReadiness(
    InteractionReadiness(
      emvDipReady = combine { it.emvDipReady },
      emvTapReady = combine { it.emvTapReady },
      tmnTapReady = combine { it.tmnTapReady },
      recordReady = combine { it.recordReady },
      readNfcPayloadReady = combine { it.readNfcPayloadReady },
      hceReadiness = combine { it.hceReadiness },
    ),
  )
}

internal fun CardreadersState.smartReaders(): List<ConnectedSmart> = allCardreaders.filterIsInstance<ConnectedSmart>()

@JvmName("smartReadersOf")
internal fun smartReaders(readers: CardreadersState) = readers.smartReaders()

/** The smart readers with a card in their slot. */
internal fun CardreadersState.dippedReaders(): List<ConnectedSmart> = smartReaders().filter { it.hasDippedCard }

/**
 * Returns null when no connected smart reader has this identifier, including when a matching
 * reader is connected but not smart.
 */
internal fun CardreadersState.findReader(identifier: String): ConnectedSmart? =
  smartReaders().firstOrNull { it.identifier == identifier }

@JvmName("findReaderIn")
internal fun findReader(readers: CardreadersState, identifier: String) = readers.findReader(identifier)
