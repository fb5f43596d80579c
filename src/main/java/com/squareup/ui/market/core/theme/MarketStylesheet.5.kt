package com.squareup.ui.market.core.theme

import androidx.collection.MutableIntObjectMap
import com.squareup.ui.market.core.animation.CubicBezierPoints
import com.squareup.ui.market.core.components.toasts.ToastType
import com.squareup.ui.market.core.theme.mappings.mapCalculatorStyles
import com.squareup.ui.market.core.theme.mappings.mapHardwareSliderStyle
import com.squareup.ui.market.core.theme.mappings.mapPullRefreshIndicatorStyle
import com.squareup.ui.market.core.theme.mappings.mapReorderableColumnStyle
import com.squareup.ui.market.core.theme.mappings.mapSliderStyle
import com.squareup.ui.market.core.theme.mappings.mapStepperStyle
import com.squareup.ui.market.core.theme.mappings.mapTextLinkGroupStyle
import com.squareup.ui.market.core.theme.mappings.mapTextLinkStyle
import com.squareup.ui.market.core.theme.mappings.mapTextStyles
import com.squareup.ui.market.core.theme.mappings.mapTimePickerStyle
import com.squareup.ui.market.core.theme.mappings.mapToastServiceStyle
import com.squareup.ui.market.core.theme.mappings.mapToastStyle
import com.squareup.ui.market.core.theme.mappings.mapToggle
import com.squareup.ui.market.core.theme.mappings.mapTriStateCheckboxStyle
import com.squareup.ui.market.core.theme.styles.MarketCalculatorStyle
import com.squareup.ui.market.core.theme.styles.MarketHardwareSliderStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.core.theme.styles.MarketPullRefreshIndicatorStyle
import com.squareup.ui.market.core.theme.styles.MarketReorderableColumnStyle
import com.squareup.ui.market.core.theme.styles.MarketSliderStyle
import com.squareup.ui.market.core.theme.styles.MarketStepperStyle
import com.squareup.ui.market.core.theme.styles.MarketStepperStyleInputs
import com.squareup.ui.market.core.theme.styles.MarketTextLinkGroupStyle
import com.squareup.ui.market.core.theme.styles.MarketTextLinkStyle
import com.squareup.ui.market.core.theme.styles.MarketTimePickerStyle
import com.squareup.ui.market.core.theme.styles.MarketToastServiceStyle
import com.squareup.ui.market.core.theme.styles.MarketToastStyle
import com.squareup.ui.market.core.theme.styles.MarketToggleStyle
import com.squareup.ui.market.core.theme.styles.MarketTriStateCheckboxStyle
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.model.resources.DimenModel

/**
 * A [Stylesheet] for Market.
 *
 * Component styles are built from the design tokens on first access and cached per slot in
 * [styleCache], so later reads return the same object.
 */
public class MarketStylesheet private constructor(
  override val colorTokens: MarketStyleDictionary.Colors,
  override val dimenTokens: MarketStyleDictionary.Dimensions,
  override val animationTokens: MarketStyleDictionary.Animations,
  override val typographyTokens: MarketStyleDictionary.Typographies,
  private val slicingContext: SlicingContext,
) : Stylesheet<
  MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies,
  > {

  // Built styles, keyed by slot ordinal.
  private val styleCache: MutableIntObjectMap<Any?> = MutableIntObjectMap()

  public data class Animations(
    public val enter: Transition,
    public val exit: Transition,
    public val move: Transition,
  ) {

    // Each transition kind pairs one easing curve with three durations.
    public data class Transition(
      val easing: CubicBezierPoints,
      val speedSlow: Int,
      val speedModerate: Int,
      val speedFast: Int,
    )

  }

  public data class BorderRadii(
    public val radiusNone: DimenModel,
    public val radius33: DimenModel,
    public val radius66: DimenModel,
    public val radius100: DimenModel,
    public val radius200: DimenModel,
    public val radius266: DimenModel,
    public val radius400: DimenModel,
    public val radius533: DimenModel,
    public val radiusCircle: DimenModel,
  )

  /**
   * A simple getter for caching styles in [styleCache].
   */
  @Suppress("UNCHECKED_CAST")
  private inline fun <T : Any> cached(slot: Slot, compute: () -> T): T =
    styleCache.getOrPut(slot.ordinal) { compute() } as T

  /**
   * Builds a [LazyMap] whose values are computed by [block] on this stylesheet.
   */
  private fun <K : Any, T : Any> lazyMap(
    block: MarketStylesheet.(K) -> T,
  ): LazyMap<K, T> = LazyMap { key -> block(key) }

  /**
   * Each property must pass its own Slot. cached() keys by ordinal and casts without a check, so
   * two properties of different types sharing a slot would throw ClassCastException on a later
   * read. Reordering Slot entries is harmless, since ordinals are only used as keys in this
   * instance's cache.
   */
  public val calculatorStyle: LazyMap<CalculatorStyleInputs, MarketCalculatorStyle>
    get() = cached(Slot.CALCULATOR_STYLE) {
      // Only the LazyMap object is cached per slot. Styles for each key are computed through it,
      // with this stylesheet as receiver, so they use this sheet's tokens.
      lazyMap { inputs ->
        mapCalculatorStyles(this, inputs)
      }
    }

  /**
   * Built once from this sheet's tokens. On an inverse sheet it is built again from the inverse
   * colors, because each sheet has its own cache.
   */
  public val hardwareSliderStyle: MarketHardwareSliderStyle
    get() = cached(Slot.HARDWARE_SLIDER_STYLE) {
      mapHardwareSliderStyle(this)
    }

  /**
   * Repeated reads return the same inverse instance. inverse.inverse is a fresh stylesheet with
   * its own empty cache, not this one.
   */
  public val inverse: MarketStylesheet
    get() = cached(Slot.INVERSE) {
      inverse()
    }

  public val pullRefreshIndicatorStyle: MarketPullRefreshIndicatorStyle
    get() = cached(Slot.PULL_REFRESH_INDICATOR_STYLE) {
      mapPullRefreshIndicatorStyle(this)
    }

  public val reorderableColumnStyle: MarketReorderableColumnStyle
    get() = cached(Slot.REORDERABLE_COLUMN_STYLE) {
      mapReorderableColumnStyle(this)
    }

  public val sliderStyle: MarketSliderStyle
    get() = cached(Slot.SLIDER_STYLE) {
      mapSliderStyle(this)
    }

  public val stepperStyles: LazyMap<MarketStepperStyleInputs, MarketStepperStyle>
    get() = cached(Slot.STEPPER_STYLES) {
      lazyMap { inputs ->
        mapStepperStyle(stylesheet = this, inputs = inputs)
      }
    }

  public val textLinkGroupStyles: LazyMap<TextLinkStyleInputs, MarketTextLinkGroupStyle>
    get() = cached(Slot.TEXT_LINK_GROUP_STYLES) {
      lazyMap { inputs ->
        mapTextLinkGroupStyle(stylesheet = this, inputs = inputs)
      }
    }

  public val textLinkStyles: LazyMap<TextLinkStyleInputs, MarketTextLinkStyle>
    get() = cached(Slot.TEXT_LINK_STYLES) {
      lazyMap { inputs ->
        mapTextLinkStyle(stylesheet = this, inputs = inputs)
      }
    }

  public val textStyles: LazyMap<MarketLabelType, MarketLabelStyle>
    get() = cached(Slot.TEXT_STYLES) {
      lazyMap { labelType ->
        mapTextStyles(stylesheet = this, labelType = labelType)
      }
    }

  public val timePickerStyle: MarketTimePickerStyle
    get() = cached(Slot.TIME_PICKER_STYLE) {
      mapTimePickerStyle(this)
    }

  public val toastServiceStyle: MarketToastServiceStyle
    get() = cached(Slot.TOAST_SERVICE_STYLE) {
      mapToastServiceStyle(this)
    }

  public val toastStyle: LazyMap<ToastType, MarketToastStyle>
    get() = cached(Slot.TOAST_STYLE) {
      lazyMap { marketToastType ->
        mapToastStyle(
          stylesheet = this,
          type = marketToastType,
        )
      }
    }

  public val toggleStyle: MarketToggleStyle
    get() = cached(Slot.TOGGLE_STYLE) {
      mapToggle(this)
    }

  public val triStateCheckboxStyle: MarketTriStateCheckboxStyle
    get() = cached(Slot.TRI_STATE_CHECKBOX_STYLE) {
      mapTriStateCheckboxStyle(this)
    }

  /**
   * Only the color tokens are flipped. Dimensions, animations, typography and the slicing context
   * are passed through unchanged, so styles built from the result differ from this sheet's only
   * through color.
   */
  private fun inverse(): MarketStylesheet {
    return MarketStylesheet(
      ColorThemeEntries.inverse(colorTokens),
      dimenTokens,
      animationTokens,
      typographyTokens,
      slicingContext,
    )
  }

  /**
   * Not cached: it reads the slicing context on every access.
   */
  public val increaseContrast: Boolean
    get() = slicingContext.resolvedTraits.increasedContrast
}
