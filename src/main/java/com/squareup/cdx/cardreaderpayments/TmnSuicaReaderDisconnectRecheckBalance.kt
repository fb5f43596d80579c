package com.squareup.cdx.cardreaderpayments

import com.squareup.featureflags.BooleanFeatureFlag

/** When a Suica reader drops during a payment, wait to recheck the card's balance rather than end. */
object TmnSuicaReaderDisconnectRecheckBalance : BooleanFeatureFlag("tmn-suica-reader-disconnect-recheck-balance")
