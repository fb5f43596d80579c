package com.squareup.user

import dev.zacsweers.metro.Qualifier

/** The token of the signed-in merchant, or null when none is signed in. */
@Qualifier
annotation class MaybeMerchantToken
