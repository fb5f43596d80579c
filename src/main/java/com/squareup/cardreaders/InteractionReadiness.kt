package com.squareup.cardreaders

/** Whether the readers can take each kind of interaction now. */
data class InteractionReadiness(
  val emvDipReady: Readiness,
  val emvTapReady: Readiness,
  val tmnTapReady: Readiness,
  val recordReady: Readiness,
  val readNfcPayloadReady: Readiness,
  val hceReadiness: Readiness,
) {
  /** Every kind reports [notReady], except those that report no connected reader. */
  fun notConnectedOr(notReady: Readiness.NotReady): InteractionReadiness {
    fun Readiness.or() = if (this == Readiness.NotReady.NotConnected) this else notReady
    return InteractionReadiness(
      emvDipReady.or(),
      emvTapReady.or(),
      tmnTapReady.or(),
      recordReady.or(),
      readNfcPayloadReady.or(),
      hceReadiness.or(),
    )
  }
}

sealed class Readiness {
  data object Ready : Readiness()

  sealed class NotReady : Readiness() {
    data object NotConnected : NotReady()

    data object InPayment : NotReady()

    data object MultipleDippedCards : NotReady()

    /** A card is still inserted from an interaction that has ended. */
    data object StaleDippedCard : NotReady()

    data object LethalityNotCompliant : NotReady()

    data object TmsNotCompliant : NotReady()
  }
}

object CardreadersFilters {
  fun isReady(readiness: Readiness): Boolean = readiness == Readiness.Ready
}
