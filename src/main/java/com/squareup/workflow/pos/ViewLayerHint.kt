package com.squareup.workflow.pos

/** The Market modal a legacy overlay's screen is to be shown in instead. */
enum class MarketModalStyle { DIALOG_MODAL }

/**
 * Says how a screen is to be shown when it comes in a legacy overlay: in the Market modal of
 * [marketModalStyle], when [useMarketDesign].
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ViewLayerHint(val marketModalStyle: MarketModalStyle, val useMarketDesign: Boolean)
