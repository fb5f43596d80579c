package com.squareup.ui.market.components

/** Set on a component that is busy, so that it shows it is loading. */
class LoadingState
