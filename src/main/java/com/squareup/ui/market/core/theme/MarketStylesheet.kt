/*
 * Turns the four Market token groups and the slicing context passed to the constructor into the
 * style objects that components read, with one public getter for each style. Each getter hands
 * this stylesheet to a mapping function from the mappings packages, so a mapper can reach the
 * colors, spacings and other getters here, and the result is kept in one shared int-keyed map.
 * Styles that vary by size, variant or an inputs object come back as a LazyMap, built from a
 * lambda that runs the mapper for the requested key. The inverse getter yields a sibling
 * stylesheet with inverted color tokens, and the nested data classes hold the theme-level values
 * the mappers fill in. The file-wide unchecked-cast suppression covers the casts from the
 * Any-typed cache back to generic LazyMap types.
 */
@file:Suppress("UNCHECKED_CAST")

package com.squareup.ui.market.core.theme

import androidx.collection.MutableIntObjectMap
import com.squareup.ui.market.core.animation.CubicBezierPoints
import com.squareup.ui.market.core.components.defaults.ProgressMeterDefaults
import com.squareup.ui.market.core.components.properties.Accessory
import com.squareup.ui.market.core.components.properties.Accordion
import com.squareup.ui.market.core.components.properties.AvatarButton
import com.squareup.ui.market.core.components.properties.Banner
import com.squareup.ui.market.core.components.properties.CardForm
import com.squareup.ui.market.core.components.properties.ChoiceButton
import com.squareup.ui.market.core.components.properties.FilterButton
import com.squareup.ui.market.core.components.properties.IconButton
import com.squareup.ui.market.core.components.properties.IconChoiceButton
import com.squareup.ui.market.core.components.properties.InlineStatus
import com.squareup.ui.market.core.components.properties.Numpad
import com.squareup.ui.market.core.components.properties.QrCode
import com.squareup.ui.market.core.components.properties.QuantityInputField
import com.squareup.ui.market.core.components.properties.ScreenContent
import com.squareup.ui.market.core.components.properties.SegmentedControl
import com.squareup.ui.market.core.components.toasts.ToastType
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.text.font.MarketFontFamily
import com.squareup.ui.market.core.text.font.MarketFontWeight
import com.squareup.ui.market.core.theme.mappings.InlineSectionHeaderInputs
import com.squareup.ui.market.core.theme.mappings.PartialModalInput
import com.squareup.ui.market.core.theme.mappings.PillStyleInputs
import com.squareup.ui.market.core.theme.mappings.dataviz.mapBarGraphStyle
import com.squareup.ui.market.core.theme.mappings.dataviz.mapDataVizStyle
import com.squareup.ui.market.core.theme.mappings.mapAccessoryStyle
import com.squareup.ui.market.core.theme.mappings.mapAccordionStyle
import com.squareup.ui.market.core.theme.mappings.mapActionCard
import com.squareup.ui.market.core.theme.mappings.mapAdditionalFiltersButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapAnimations
import com.squareup.ui.market.core.theme.mappings.mapAvatarButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapAvatarStyle
import com.squareup.ui.market.core.theme.mappings.mapBadgeStyle
import com.squareup.ui.market.core.theme.mappings.mapBannerStyle
import com.squareup.ui.market.core.theme.mappings.mapBarProgressMeterStyle
import com.squareup.ui.market.core.theme.mappings.mapBladeStyle
import com.squareup.ui.market.core.theme.mappings.mapBorderRadii
import com.squareup.ui.market.core.theme.mappings.mapBreadcrumbsStyle
import com.squareup.ui.market.core.theme.mappings.mapButtonGroupStyle
import com.squareup.ui.market.core.theme.mappings.mapButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapCalculatorStyles
import com.squareup.ui.market.core.theme.mappings.mapCardFormStyle
import com.squareup.ui.market.core.theme.mappings.mapCarouselStyle
import com.squareup.ui.market.core.theme.mappings.mapCheckboxStyle
import com.squareup.ui.market.core.theme.mappings.mapChoiceButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapCoachmarkDialogStyle
import com.squareup.ui.market.core.theme.mappings.mapCoachmarkStyle
import com.squareup.ui.market.core.theme.mappings.mapColorPickerInputFieldStyle
import com.squareup.ui.market.core.theme.mappings.mapColorPickerSpectrumStyle
import com.squareup.ui.market.core.theme.mappings.mapColorPickerStyle
import com.squareup.ui.market.core.theme.mappings.mapColorPickerSwatchGridStyle
import com.squareup.ui.market.core.theme.mappings.mapColors
import com.squareup.ui.market.core.theme.mappings.mapComboboxStyle
import com.squareup.ui.market.core.theme.mappings.mapContentCard
import com.squareup.ui.market.core.theme.mappings.mapContentExpanderStyle
import com.squareup.ui.market.core.theme.mappings.mapDatePickerStyle
import com.squareup.ui.market.core.theme.mappings.mapDateSelectFieldStyle
import com.squareup.ui.market.core.theme.mappings.mapDialogContentScaffoldStyle
import com.squareup.ui.market.core.theme.mappings.mapDialogContentStyle
import com.squareup.ui.market.core.theme.mappings.mapDialogStyle
import com.squareup.ui.market.core.theme.mappings.mapDividerStyle
import com.squareup.ui.market.core.theme.mappings.mapDragHandleStyle
import com.squareup.ui.market.core.theme.mappings.mapElevatorStyle
import com.squareup.ui.market.core.theme.mappings.mapEmptyStateStyle
import com.squareup.ui.market.core.theme.mappings.mapFieldAccessoriesStyle
import com.squareup.ui.market.core.theme.mappings.mapFieldContainerStyle
import com.squareup.ui.market.core.theme.mappings.mapFilterButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapFontFamily
import com.squareup.ui.market.core.theme.mappings.mapFontWeight
import com.squareup.ui.market.core.theme.mappings.mapFullModalStyle
import com.squareup.ui.market.core.theme.mappings.mapGiftCardFormStyle
import com.squareup.ui.market.core.theme.mappings.mapGraphContainerStyle
import com.squareup.ui.market.core.theme.mappings.mapHardwareSliderStyle
import com.squareup.ui.market.core.theme.mappings.mapHeaderContainerStyle
import com.squareup.ui.market.core.theme.mappings.mapHeaderStyle
import com.squareup.ui.market.core.theme.mappings.mapIconButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapIconChoiceButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapIconOnlyFilterButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapInlineSectionHeaderStyle
import com.squareup.ui.market.core.theme.mappings.mapInlineStatusStyle
import com.squareup.ui.market.core.theme.mappings.mapNarrowViewportSheetStyle
import com.squareup.ui.market.core.theme.mappings.mapNumpadStyle
import com.squareup.ui.market.core.theme.mappings.mapPageIndicatorStyle
import com.squareup.ui.market.core.theme.mappings.mapPagingTabsStyle
import com.squareup.ui.market.core.theme.mappings.mapPartialModalStyle
import com.squareup.ui.market.core.theme.mappings.mapPillStyle
import com.squareup.ui.market.core.theme.mappings.mapProgressMeterStyle
import com.squareup.ui.market.core.theme.mappings.mapPullRefreshIndicatorStyle
import com.squareup.ui.market.core.theme.mappings.mapQrCodeStyle
import com.squareup.ui.market.core.theme.mappings.mapQuantityInputStyle
import com.squareup.ui.market.core.theme.mappings.mapRadialProgressMeterStyle
import com.squareup.ui.market.core.theme.mappings.mapRadioStyle
import com.squareup.ui.market.core.theme.mappings.mapReorderableColumnStyle
import com.squareup.ui.market.core.theme.mappings.mapRichTextAreaStyle
import com.squareup.ui.market.core.theme.mappings.mapRichTextAreaToolbarStyle
import com.squareup.ui.market.core.theme.mappings.mapRowBlockStyle
import com.squareup.ui.market.core.theme.mappings.mapRowElementsStyle
import com.squareup.ui.market.core.theme.mappings.mapScreenContentStyle
import com.squareup.ui.market.core.theme.mappings.mapScrollingTableStyle
import com.squareup.ui.market.core.theme.mappings.mapSearchFieldStyle
import com.squareup.ui.market.core.theme.mappings.mapSegmentedControlStyle
import com.squareup.ui.market.core.theme.mappings.mapSelectFieldStyle
import com.squareup.ui.market.core.theme.mappings.mapSkeletonLoaderStyle
import com.squareup.ui.market.core.theme.mappings.mapSliderStyle
import com.squareup.ui.market.core.theme.mappings.mapSpacings
import com.squareup.ui.market.core.theme.mappings.mapStepperStyle
import com.squareup.ui.market.core.theme.mappings.mapStickySectionHeaderStyle
import com.squareup.ui.market.core.theme.mappings.mapSubtleButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapSwipeActionsStyle
import com.squareup.ui.market.core.theme.mappings.mapTabBarStyle
import com.squareup.ui.market.core.theme.mappings.mapTableCustomCellStyle
import com.squareup.ui.market.core.theme.mappings.mapTableHeaderCellStyle
import com.squareup.ui.market.core.theme.mappings.mapTableInputCellStyle
import com.squareup.ui.market.core.theme.mappings.mapTableSelectCellStyle
import com.squareup.ui.market.core.theme.mappings.mapTableStyle
import com.squareup.ui.market.core.theme.mappings.mapTableTextCellStyle
import com.squareup.ui.market.core.theme.mappings.mapTagStyle
import com.squareup.ui.market.core.theme.mappings.mapTextAreaStyle
import com.squareup.ui.market.core.theme.mappings.mapTextFieldStyle
import com.squareup.ui.market.core.theme.mappings.mapTextLinkGroupStyle
import com.squareup.ui.market.core.theme.mappings.mapTextLinkStyle
import com.squareup.ui.market.core.theme.mappings.mapTextStyles
import com.squareup.ui.market.core.theme.mappings.mapTimePickerStyle
import com.squareup.ui.market.core.theme.mappings.mapToastServiceStyle
import com.squareup.ui.market.core.theme.mappings.mapToastStyle
import com.squareup.ui.market.core.theme.mappings.mapToggle
import com.squareup.ui.market.core.theme.mappings.mapTooltipDialogStyle
import com.squareup.ui.market.core.theme.mappings.mapTooltipIconButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapTooltipStyle
import com.squareup.ui.market.core.theme.mappings.mapTooltipTextButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapTriStateCheckboxStyle
import com.squareup.ui.market.core.theme.mappings.mapTypographies
import com.squareup.ui.market.core.theme.mappings.mapWideViewportPopoverStyle
import com.squareup.ui.market.core.theme.mappings.mapWideViewportSheetStyle
import com.squareup.ui.market.core.theme.mappings.overlays.PartialModalOverlayInput
import com.squareup.ui.market.core.theme.mappings.overlays.mapAnchoredOverlayStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapBladeOverlayStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapDialogModalOverlayStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapFullModalOverlayStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapGlassOverlayStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapMarketOverlayManagerStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapPartialModalOverlayStyle
import com.squareup.ui.market.core.theme.styles.MarketAccessoryStyle
import com.squareup.ui.market.core.theme.styles.MarketAccordionStyle
import com.squareup.ui.market.core.theme.styles.MarketActionCardStyle
import com.squareup.ui.market.core.theme.styles.MarketAdditionalFiltersButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketAnchoredDialogStyle
import com.squareup.ui.market.core.theme.styles.MarketAvatarButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketAvatarStyle
import com.squareup.ui.market.core.theme.styles.MarketBadgeStyle
import com.squareup.ui.market.core.theme.styles.MarketBannerStyle
import com.squareup.ui.market.core.theme.styles.MarketBarProgressMeterStyle
import com.squareup.ui.market.core.theme.styles.MarketBreadcrumbsStyle
import com.squareup.ui.market.core.theme.styles.MarketBreadcrumbsStyleInputs
import com.squareup.ui.market.core.theme.styles.MarketButtonGroupStyle
import com.squareup.ui.market.core.theme.styles.MarketButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketCalculatorStyle
import com.squareup.ui.market.core.theme.styles.MarketCardFormStyle
import com.squareup.ui.market.core.theme.styles.MarketCarouselStyle
import com.squareup.ui.market.core.theme.styles.MarketCheckboxStyle
import com.squareup.ui.market.core.theme.styles.MarketChoiceButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketCoachmarkStyle
import com.squareup.ui.market.core.theme.styles.MarketColorPickerInputFieldStyle
import com.squareup.ui.market.core.theme.styles.MarketColorPickerSpectrumStyle
import com.squareup.ui.market.core.theme.styles.MarketColorPickerStyle
import com.squareup.ui.market.core.theme.styles.MarketColorPickerSwatchGridStyle
import com.squareup.ui.market.core.theme.styles.MarketComboboxStyle
import com.squareup.ui.market.core.theme.styles.MarketContentCardStyle
import com.squareup.ui.market.core.theme.styles.MarketContentExpanderStyle
import com.squareup.ui.market.core.theme.styles.MarketDatePickerStyle
import com.squareup.ui.market.core.theme.styles.MarketDateSelectFieldStyle
import com.squareup.ui.market.core.theme.styles.MarketDialogContentScaffoldStyle
import com.squareup.ui.market.core.theme.styles.MarketDialogContentStyle
import com.squareup.ui.market.core.theme.styles.MarketDividerStyle
import com.squareup.ui.market.core.theme.styles.MarketDragHandleStyle
import com.squareup.ui.market.core.theme.styles.MarketElevatorStyle
import com.squareup.ui.market.core.theme.styles.MarketEmptyStateStyle
import com.squareup.ui.market.core.theme.styles.MarketFieldAccessoriesStyle
import com.squareup.ui.market.core.theme.styles.MarketFieldContainerStyle
import com.squareup.ui.market.core.theme.styles.MarketFilterButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketGiftCardFormStyle
import com.squareup.ui.market.core.theme.styles.MarketHardwareSliderStyle
import com.squareup.ui.market.core.theme.styles.MarketHeaderContainerStyle
import com.squareup.ui.market.core.theme.styles.MarketHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketIconButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketIconChoiceButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketIconOnlyFilterButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketInlineSectionHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketInlineStatusStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.core.theme.styles.MarketModalDialogStyle
import com.squareup.ui.market.core.theme.styles.MarketModalStyle
import com.squareup.ui.market.core.theme.styles.MarketNumpadStyle
import com.squareup.ui.market.core.theme.styles.MarketPageIndicatorStyle
import com.squareup.ui.market.core.theme.styles.MarketPagingTabsStyle
import com.squareup.ui.market.core.theme.styles.MarketPagingTabsStyleInputs
import com.squareup.ui.market.core.theme.styles.MarketPillStyle
import com.squareup.ui.market.core.theme.styles.MarketProgressMeterStyle
import com.squareup.ui.market.core.theme.styles.MarketPullRefreshIndicatorStyle
import com.squareup.ui.market.core.theme.styles.MarketQrCodeStyle
import com.squareup.ui.market.core.theme.styles.MarketQuantityInputStyle
import com.squareup.ui.market.core.theme.styles.MarketRadialProgressMeterStyle
import com.squareup.ui.market.core.theme.styles.MarketRadioStyle
import com.squareup.ui.market.core.theme.styles.MarketReorderableColumnStyle
import com.squareup.ui.market.core.theme.styles.MarketRichTextAreaStyle
import com.squareup.ui.market.core.theme.styles.MarketRichTextAreaToolbarStyle
import com.squareup.ui.market.core.theme.styles.MarketRowBlockStyle
import com.squareup.ui.market.core.theme.styles.MarketRowElementsStyle
import com.squareup.ui.market.core.theme.styles.MarketRowStyle
import com.squareup.ui.market.core.theme.styles.MarketScreenContentStyle
import com.squareup.ui.market.core.theme.styles.MarketScrollingTableStyle
import com.squareup.ui.market.core.theme.styles.MarketSearchFieldStyle
import com.squareup.ui.market.core.theme.styles.MarketSegmentedControlStyle
import com.squareup.ui.market.core.theme.styles.MarketSelectFieldStyle
import com.squareup.ui.market.core.theme.styles.MarketSkeletonLoaderStyle
import com.squareup.ui.market.core.theme.styles.MarketSliderStyle
import com.squareup.ui.market.core.theme.styles.MarketStepperStyle
import com.squareup.ui.market.core.theme.styles.MarketStepperStyleInputs
import com.squareup.ui.market.core.theme.styles.MarketStickySectionHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketSwipeActionsStyle
import com.squareup.ui.market.core.theme.styles.MarketTabBarStyle
import com.squareup.ui.market.core.theme.styles.MarketTableCustomCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTableHeaderCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTableInputCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTableSelectCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTableStyle
import com.squareup.ui.market.core.theme.styles.MarketTableTextCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTagStyle
import com.squareup.ui.market.core.theme.styles.MarketTextAreaStyle
import com.squareup.ui.market.core.theme.styles.MarketTextFieldStyle
import com.squareup.ui.market.core.theme.styles.MarketTextLinkGroupStyle
import com.squareup.ui.market.core.theme.styles.MarketTextLinkStyle
import com.squareup.ui.market.core.theme.styles.MarketTextStyle
import com.squareup.ui.market.core.theme.styles.MarketTimePickerStyle
import com.squareup.ui.market.core.theme.styles.MarketToastServiceStyle
import com.squareup.ui.market.core.theme.styles.MarketToastStyle
import com.squareup.ui.market.core.theme.styles.MarketToggleStyle
import com.squareup.ui.market.core.theme.styles.MarketTooltipIconButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketTooltipStyle
import com.squareup.ui.market.core.theme.styles.MarketTooltipTextButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketTriStateCheckboxStyle
import com.squareup.ui.market.core.theme.styles.ModalSheetStyle
import com.squareup.ui.market.core.theme.styles.ModalsBladeStyle
import com.squareup.ui.market.core.theme.styles.ModalsPopoverStyle
import com.squareup.ui.market.core.theme.styles.dataviz.GraphStyleInputs
import com.squareup.ui.market.core.theme.styles.dataviz.MarketBarGraphStyle
import com.squareup.ui.market.core.theme.styles.dataviz.MarketDataVizStyle
import com.squareup.ui.market.core.theme.styles.dataviz.MarketGraphContainerStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketOverlayManagerStyle
import com.squareup.ui.market.designtokens.market.MarketHorizontalSizeClass
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.market.designtokens.market.MarketVerticalSizeClass
import com.squareup.ui.model.resources.DimenModel

/**
 * A [Stylesheet] for Market.
 *
 * Styles are derived from the [MarketStyleDictionary] token groups. Every style is built on its
 * first read and then held in [styleCache] under its Slot's ordinal for the life of this
 * stylesheet, so each mapping function runs at most once per instance (keyed ones once per key).
 * Each getter follows the same steps: read its slot, build on a miss, store, cast. Each property
 * must use its own Slot: the cast after getOrPut trusts that the slot only ever holds that
 * property's type. Two properties sharing a slot would throw ClassCastException for plain styles,
 * or fail later for LazyMap values, whose type arguments are not checked. No lock is taken, so the
 * built-once rule holds only when a slot's first read is not made by two threads at once.
 *
 * Binds the generic Stylesheet to the Market design tokens. Its four type arguments are the color,
 * dimension, animation and typography groups from MarketStyleDictionary, so any token source used
 * with this stylesheet must supply exactly those types. The nested BorderRadii and Colors are data
 * classes, so equality and copy() are generated over every constructor field. A variant theme can
 * therefore change a single radius or color with copy() and leave the rest as they are.
 */
class MarketStylesheet(
  override val colorTokens: MarketStyleDictionary.Colors,
  override val dimenTokens: MarketStyleDictionary.Dimensions,
  override val animationTokens: MarketStyleDictionary.Animations,
  override val typographyTokens: MarketStyleDictionary.Typographies,
  private val slicingContext: SlicingContext
) : Stylesheet<
  MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies
  > {

  // -- Caching ---------------------------------------------------------------------------------

  /**
   * Holds each style once it has been built, keyed by the ordinal of its [Slot]. Styles built on
   * first access, keyed by slot ordinal.
   */
  private val styleCache: MutableIntObjectMap<Any> = MutableIntObjectMap()

  // -- Public getters ---------------------------------------------------------------------------

  val colors: Colors
    get() {
      // Slot.COLORS is the first enum entry, so its ordinal is 0. On the first read styleCache[0]
      // is null, mapColors(this) runs, also() stores the result at key 0, and the cast to Colors
      // succeeds. Later reads find the stored value and skip the mapper. The cache only ever
      // receives non-null values, so a null lookup always means the style has not been built yet.
      val ordinal = Slot.COLORS.ordinal
      // A mapper that read this same getter while building would recurse without end, because the
      // slot stays empty until the mapper returns. The same holds for every getter in this class,
      // while reading a different getter from inside a mapper just fills that other slot first.
      return (styleCache[ordinal] ?: mapColors(this).also { styleCache[ordinal] = it }) as Colors
    }

  // This value is not built by a mapper. It only pairs the horizontal and vertical size classes
  // that dimenTokens already holds. Since dimenTokens is a val fixed at construction, the cached
  // pair stays equal to what a fresh build would give for this instance.
  val sizeClass: SizeClass
    get() {
      val ordinal = Slot.SIZE_CLASS.ordinal
      // The Elvis form puts the constructor call directly in the miss branch. The parentheses
      // around the whole Elvis expression make the final cast apply to either branch, not only to
      // the newly built value.
      return (
        styleCache[ordinal] ?: SizeClass(
          dimenTokens.horizontalSizeClass,
          dimenTokens.verticalSizeClass
        ).also { styleCache[ordinal] = it }
        ) as SizeClass
    }

  // Ordinal 2. mapSpacings gets the whole stylesheet, not just dimenTokens, so it can also use
  // other getters while it builds the Spacings value.
  val spacings: Spacings
    get() {
      val ordinal = Slot.SPACINGS.ordinal
      // Every read after the first returns the identical stored instance. Two reads on one
      // stylesheet are therefore the same object, not only equal.
      return (styleCache[ordinal] ?: mapSpacings(this).also { styleCache[ordinal] = it }) as Spacings
    }

  // Ordinal 3. The stored BorderRadii is immutable, so a caller that needs a different radius has
  // to derive a new value from it rather than change the cached one.
  val borderRadii: BorderRadii
    get() {
      val ordinal = Slot.BORDER_RADII.ordinal
      // The cast checks only the class. If another getter ever stored something else under
      // BORDER_RADII, this line would throw ClassCastException here rather than inside the mapper.
      return (styleCache[ordinal] ?: mapBorderRadii(this).also { styleCache[ordinal] = it }) as BorderRadii
    }

  // Holds the enter, exit and move transitions described by the nested Animations class further
  // down, all built in one mapAnimations call.
  val animations: Animations
    get() {
      val ordinal = Slot.ANIMATIONS.ordinal
      return (styleCache[ordinal] ?: mapAnimations(this).also { styleCache[ordinal] = it }) as Animations
    }

  // The getter name is plural, but the type is the single nested Typography holder. The cast at
  // the end is to that nested class, whose fields cover the Market, tabular and mono text styles
  // together.
  val typographies: Typography
    get() {
      val ordinal = Slot.TYPOGRAPHIES.ordinal
      return (styleCache[ordinal] ?: mapTypographies(this).also { styleCache[ordinal] = it }) as Typography
    }

  // Returns the nested FontFamily with its display, text and mono families, built together by one
  // mapFontFamily call.
  val fontFamilies: FontFamily
    get() {
      val ordinal = Slot.FONT_FAMILIES.ordinal
      return (styleCache[ordinal] ?: mapFontFamily(this).also { styleCache[ordinal] = it }) as FontFamily
    }

  // Returns the nested FontWeight. Whether its named weights equal the numeric ones depends on
  // which arguments mapFontWeight passes, because the constructor defaults them only when they are
  // left out.
  val fontWeights: FontWeight
    get() {
      val ordinal = Slot.FONT_WEIGHTS.ordinal
      return (styleCache[ordinal] ?: mapFontWeight(this).also { styleCache[ordinal] = it }) as FontWeight
    }

  // From here on, the getters build modal and overlay styles. Each one passes this stylesheet, so
  // the modal mappers can draw on the color, spacing and radius getters above.
  val bladeStyle: ModalsBladeStyle
    get() {
      val ordinal = Slot.BLADE_STYLE.ordinal
      return (styleCache[ordinal] ?: mapBladeStyle(this).also { styleCache[ordinal] = it }) as ModalsBladeStyle
    }

  // The dialog, its content, and its content scaffold each have their own slot. Building one of
  // them never forces the other two, unless a mapper reads them itself.
  val dialogStyle: MarketModalDialogStyle
    get() {
      val ordinal = Slot.DIALOG_STYLE.ordinal
      return (styleCache[ordinal] ?: mapDialogStyle(this).also { styleCache[ordinal] = it }) as MarketModalDialogStyle
    }

  // The result is cached under DIALOG_CONTENT_STYLE, apart from DIALOG_STYLE, so the two styles
  // are built and stored independently of each other.
  val dialogContentStyle: MarketDialogContentStyle
    get() {
      val ordinal = Slot.DIALOG_CONTENT_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapDialogContentStyle(this).also { styleCache[ordinal] = it }
        ) as MarketDialogContentStyle
    }

  // The scaffold style has the same read, build and store steps as its neighbours. The cast
  // targets MarketDialogContentScaffoldStyle, so this slot must never hold the plain content
  // style.
  val dialogContentScaffoldStyle: MarketDialogContentScaffoldStyle
    get() {
      val ordinal = Slot.DIALOG_CONTENT_SCAFFOLD_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapDialogContentScaffoldStyle(this).also { styleCache[ordinal] = it }
        ) as MarketDialogContentScaffoldStyle
    }

  // The narrow and wide sheet getters return the same ModalSheetStyle type but use two slots. Each
  // mapper runs once, and neither result can overwrite the other.
  val narrowViewportSheetStyle: ModalSheetStyle
    get() {
      val ordinal = Slot.NARROW_VIEWPORT_SHEET_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapNarrowViewportSheetStyle(this).also { styleCache[ordinal] = it }
        ) as ModalSheetStyle
    }

  // This is the wide counterpart of the getter above. It uses the same cast type and a separate
  // slot.
  val wideViewportSheetStyle: ModalSheetStyle
    get() {
      val ordinal = Slot.WIDE_VIEWPORT_SHEET_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapWideViewportSheetStyle(this).also { styleCache[ordinal] = it }
        ) as ModalSheetStyle
    }

  // The cache stores the LazyMap itself, not any single modal style. Looking up a
  // PartialModalInput goes through that map, which calls mapPartialModalStyle with this stylesheet
  // and that input.
  val partialModalStyle: LazyMap<PartialModalInput, MarketModalStyle>
    get() {
      val ordinal = Slot.PARTIAL_MODAL_STYLE.ordinal
      // This uses a function reference instead of a lambda. lazyMap expects a block with a
      // MarketStylesheet receiver and the key as its argument, and the reference is adapted to
      // that shape.
      @Suppress("UNCHECKED_CAST")
      return (
        styleCache[ordinal] ?: lazyMap(::mapPartialModalStyle).also { styleCache[ordinal] = it }
        ) as LazyMap<PartialModalInput, MarketModalStyle>
    }

  // This is the one overlay-manager style for the stylesheet. It is unkeyed, unlike the
  // partial-modal overlay map below.
  val overlayManagerStyle: MarketOverlayManagerStyle
    get() {
      val ordinal = Slot.OVERLAY_MANAGER_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapMarketOverlayManagerStyle(this).also { styleCache[ordinal] = it }
        ) as MarketOverlayManagerStyle
    }

  // Keyed by PartialModalOverlayInput. Every partial-modal overlay variant shares this one slot
  // through the map, while the full, dialog, blade and anchored overlays below each have a slot of
  // their own.
  val partialModalComposeOverlayStyle: LazyMap<PartialModalOverlayInput, MarketModalOverlayStyle>
    get() {
      val ordinal = Slot.PARTIAL_MODAL_COMPOSE_OVERLAY_STYLE.ordinal
      // The suppression repeats the file-level one. It marks the generic cast as unchecked: only
      // LazyMap is checked at run time, not its key and value types.
      @Suppress("UNCHECKED_CAST")
      return (
        styleCache[ordinal] ?: lazyMap(::mapPartialModalOverlayStyle).also { styleCache[ordinal] = it }
        ) as LazyMap<PartialModalOverlayInput, MarketModalOverlayStyle>
    }

  // The full, dialog, blade, anchored and glass overlay styles all share the
  // MarketModalOverlayStyle type. They stay distinct only because each uses its own Slot.
  val fullModalComposeOverlayStyle: MarketModalOverlayStyle
    get() {
      val ordinal = Slot.FULL_MODAL_COMPOSE_OVERLAY_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapFullModalOverlayStyle(this).also { styleCache[ordinal] = it }
        ) as MarketModalOverlayStyle
    }

  // Built by mapDialogModalOverlayStyle and stored under DIALOG_MODAL_COMPOSE_OVERLAY_STYLE,
  // separately from the full-modal overlay above.
  val dialogModalComposeOverlayStyle: MarketModalOverlayStyle
    get() {
      val ordinal = Slot.DIALOG_MODAL_COMPOSE_OVERLAY_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapDialogModalOverlayStyle(this).also { styleCache[ordinal] = it }
        ) as MarketModalOverlayStyle
    }

  // The blade overlay is built by mapBladeOverlayStyle. It is separate from bladeStyle, which is a
  // ModalsBladeStyle kept in BLADE_STYLE.
  val bladeComposeOverlayStyle: MarketModalOverlayStyle
    get() {
      val ordinal = Slot.BLADE_COMPOSE_OVERLAY_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapBladeOverlayStyle(this).also { styleCache[ordinal] = it }
        ) as MarketModalOverlayStyle
    }

  // The anchored overlay style is built once by mapAnchoredOverlayStyle and reused for the life of
  // the stylesheet.
  val anchoredComposeOverlayStyle: MarketModalOverlayStyle
    get() {
      val ordinal = Slot.ANCHORED_COMPOSE_OVERLAY_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapAnchoredOverlayStyle(this).also { styleCache[ordinal] = it }
        ) as MarketModalOverlayStyle
    }

  /** A full modal's style whose window lets what lies under it show through. */
  fun glassComposeOverlayStyle(): MarketModalOverlayStyle {
    // Unlike its neighbours, this is a function, so callers write glassComposeOverlayStyle().
    // Repeated calls still return the one instance stored under GLASS_COMPOSE_OVERLAY_STYLE.
    val ordinal = Slot.GLASS_COMPOSE_OVERLAY_STYLE.ordinal
    return (styleCache[ordinal] ?: mapGlassOverlayStyle(this).also { styleCache[ordinal] = it }) as MarketModalOverlayStyle
  }

  // The type matches the values in partialModalStyle, but this is a single unkeyed instance kept
  // in its own FULL_MODAL_STYLE slot.
  val fullModalStyle: MarketModalStyle
    get() {
      val ordinal = Slot.FULL_MODAL_STYLE.ordinal
      return (styleCache[ordinal] ?: mapFullModalStyle(this).also { styleCache[ordinal] = it }) as MarketModalStyle
    }

  // The popover style for wide viewports, built by mapWideViewportPopoverStyle. No narrow
  // counterpart is defined in this class.
  val wideViewportPopoverStyle: ModalsPopoverStyle
    get() {
      val ordinal = Slot.WIDE_VIEWPORT_POPOVER_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapWideViewportPopoverStyle(this).also { styleCache[ordinal] = it }
        ) as ModalsPopoverStyle
    }

  // Builds the LazyMap through its constructor instead of the private lazyMap helper. The lambda
  // hands this and the Accessory.Size key to mapAccessoryStyle.
  val accessoryStyle: LazyMap<Accessory.Size, MarketAccessoryStyle>
    get() {
      val ordinal = Slot.ACCESSORY_STYLE.ordinal
      @Suppress("UNCHECKED_CAST")
      return (
        styleCache[ordinal] ?: LazyMap<Accessory.Size, MarketAccessoryStyle> { size ->
          mapAccessoryStyle(this, size)
        }.also { styleCache[ordinal] = it }
        ) as LazyMap<Accessory.Size, MarketAccessoryStyle>
    }

  // The key is an AvatarStyleInputs object. The lambda unpacks its size and variant into two
  // separate mapper arguments, so the mapper never sees the inputs object itself.
  val avatarStyle: LazyMap<AvatarStyleInputs, MarketAvatarStyle>
    get() {
      val ordinal = Slot.AVATAR_STYLE.ordinal
      @Suppress("UNCHECKED_CAST")
      return (
        styleCache[ordinal] ?: LazyMap<AvatarStyleInputs, MarketAvatarStyle> { inputs ->
          mapAvatarStyle(this, inputs.size, inputs.variant)
        }.also { styleCache[ordinal] = it }
        ) as LazyMap<AvatarStyleInputs, MarketAvatarStyle>
    }

  // Same cache steps, written with a mutable local: read the slot, build and store on null, then
  // cast. mapAvatarButtonStyle receives only the size key.
  val avatarButtonStyles: LazyMap<AvatarButton.Size, MarketAvatarButtonStyle>
    get() {
      val ordinal = Slot.AVATAR_BUTTON_STYLES.ordinal
      // The local holds either the cached value or null. Assigning the new map to it before
      // storing lets one return statement serve both the hit and the miss.
      var style = styleCache[ordinal]
      if (style == null) {
        style = LazyMap<AvatarButton.Size, MarketAvatarButtonStyle> { size -> mapAvatarButtonStyle(size) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<AvatarButton.Size, MarketAvatarButtonStyle>
    }

  // Keyed by Accordion.Size. The lambda passes only the size to mapAccordionStyle.
  val accordionStyle: LazyMap<Accordion.Size, MarketAccordionStyle>
    get() {
      val ordinal = Slot.ACCORDION_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = LazyMap<Accordion.Size, MarketAccordionStyle> { size -> mapAccordionStyle(size) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<Accordion.Size, MarketAccordionStyle>
    }

  // This is an unkeyed style, and mapContentExpanderStyle takes no arguments here. The first read
  // builds it, and the stored instance serves every later read.
  val contentExpanderStyle: MarketContentExpanderStyle
    get() {
      val ordinal = Slot.CONTENT_EXPANDER_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapContentExpanderStyle()
        styleCache[ordinal] = style
      }
      return style as MarketContentExpanderStyle
    }

  // Action cards get one shared style, built the first time it is read and stored under
  // ACTION_CARD_STYLE.
  val actionCardStyle: MarketActionCardStyle
    get() {
      val ordinal = Slot.ACTION_CARD_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapActionCard()
        styleCache[ordinal] = style
      }
      return style as MarketActionCardStyle
    }

  // Uses the private lazyMap helper. The block runs with this stylesheet as its receiver, and the
  // LazyMap hands it each Banner.Type key.
  val bannerStyle: LazyMap<Banner.Type, MarketBannerStyle>
    get() {
      val ordinal = Slot.BANNER_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        // The explicit parameter type on the lambda lets lazyMap infer Banner.Type as the key
        // type, since no type arguments are written.
        style = lazyMap { type: Banner.Type -> mapBannerStyle(type) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<Banner.Type, MarketBannerStyle>
    }

  // This is an unkeyed bar meter style. barActivityIndicatorStyle further down does not read this
  // slot: it takes its bar style from the progressMeterStyle map.
  val barProgressMeterStyle: MarketBarProgressMeterStyle
    get() {
      val ordinal = Slot.BAR_PROGRESS_METER_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapBarProgressMeterStyle()
        styleCache[ordinal] = style
      }
      return style as MarketBarProgressMeterStyle
    }

  // Keyed by GraphStyleInputs. graphContainerStyle uses the same key type but a separate slot and
  // mapper, so a bar graph and its container are built independently.
  val barGraphStyle: LazyMap<GraphStyleInputs, MarketBarGraphStyle>
    get() {
      val ordinal = Slot.BAR_GRAPH_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { inputs: GraphStyleInputs -> mapBarGraphStyle(inputs) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<GraphStyleInputs, MarketBarGraphStyle>
    }

  // Keyed by MarketBreadcrumbsStyleInputs. Each key reaches mapBreadcrumbsStyle through the
  // lambda.
  val breadcrumbsStyle: LazyMap<MarketBreadcrumbsStyleInputs, MarketBreadcrumbsStyle>
    get() {
      val ordinal = Slot.BREADCRUMBS_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { inputs: MarketBreadcrumbsStyleInputs -> mapBreadcrumbsStyle(inputs) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<MarketBreadcrumbsStyleInputs, MarketBreadcrumbsStyle>
    }

  // A single button-group style with no key, stored under BUTTON_GROUP_STYLE.
  val buttonGroupStyle: MarketButtonGroupStyle
    get() {
      val ordinal = Slot.BUTTON_GROUP_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapButtonGroupStyle()
        styleCache[ordinal] = style
      }
      return style as MarketButtonGroupStyle
    }

  // Every button variant shares this one LazyMap. The ButtonStyleInputs key decides which style
  // mapButtonStyle produces.
  val buttonStyles: LazyMap<ButtonStyleInputs, MarketButtonStyle>
    get() {
      val ordinal = Slot.BUTTON_STYLES.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { inputs: ButtonStyleInputs -> mapButtonStyle(inputs) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<ButtonStyleInputs, MarketButtonStyle>
    }

  // Keyed by CardForm.Layout, so each layout is resolved through the same map held in
  // CARD_FORM_STYLE.
  val cardFormStyle: LazyMap<CardForm.Layout, MarketCardFormStyle>
    get() {
      val ordinal = Slot.CARD_FORM_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { layout: CardForm.Layout -> mapCardFormStyle(layout) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<CardForm.Layout, MarketCardFormStyle>
    }

  // Keyed by CarouselStyleInputs, which the lambda passes whole to mapCarouselStyle.
  val carouselStyle: LazyMap<CarouselStyleInputs, MarketCarouselStyle>
    get() {
      val ordinal = Slot.CAROUSEL_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { inputs: CarouselStyleInputs -> mapCarouselStyle(inputs) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<CarouselStyleInputs, MarketCarouselStyle>
    }

  // The plain checkbox style. The tri-state checkbox is built by a different mapper and stored
  // under its own slot.
  val checkboxStyle: MarketCheckboxStyle
    get() {
      val ordinal = Slot.CHECKBOX_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapCheckboxStyle()
        styleCache[ordinal] = style
      }
      return style as MarketCheckboxStyle
    }

  // Keyed by ChoiceButton.Size. iconChoiceButtonStyles is a separate map keyed by
  // IconChoiceButton.Size.
  val choiceButtonStyles: LazyMap<ChoiceButton.Size, MarketChoiceButtonStyle>
    get() {
      val ordinal = Slot.CHOICE_BUTTON_STYLES.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { size: ChoiceButton.Size -> mapChoiceButtonStyle(size) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<ChoiceButton.Size, MarketChoiceButtonStyle>
    }

  // The coachmark and coachmark dialog getters take the same CoachmarkStyleInputs key but produce
  // different types. That is why they keep two maps in two slots.
  val coachmarkStyle: LazyMap<CoachmarkStyleInputs, MarketCoachmarkStyle>
    get() {
      val ordinal = Slot.COACHMARK_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { inputs: CoachmarkStyleInputs -> mapCoachmarkStyle(inputs) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<CoachmarkStyleInputs, MarketCoachmarkStyle>
    }

  // Produces MarketAnchoredDialogStyle, the same type that tooltipDialogStyle returns unkeyed.
  val coachmarkDialogStyle: LazyMap<CoachmarkStyleInputs, MarketAnchoredDialogStyle>
    get() {
      val ordinal = Slot.COACHMARK_DIALOG_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { inputs: CoachmarkStyleInputs -> mapCoachmarkDialogStyle(inputs) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<CoachmarkStyleInputs, MarketAnchoredDialogStyle>
    }

  // The color picker and its swatch grid, spectrum and input field are four separate unkeyed
  // styles. Reading one does not build the others here.
  val colorPickerStyle: MarketColorPickerStyle
    get() {
      val ordinal = Slot.COLOR_PICKER_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapColorPickerStyle()
        styleCache[ordinal] = style
      }
      return style as MarketColorPickerStyle
    }

  // Stored under COLOR_PICKER_SWATCH_GRID_STYLE and cast back to MarketColorPickerSwatchGridStyle.
  val colorPickerSwatchGridStyle: MarketColorPickerSwatchGridStyle
    get() {
      val ordinal = Slot.COLOR_PICKER_SWATCH_GRID_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapColorPickerSwatchGridStyle()
        styleCache[ordinal] = style
      }
      return style as MarketColorPickerSwatchGridStyle
    }

  // The spectrum style has its own slot, next to the swatch grid slot.
  val colorPickerSpectrumStyle: MarketColorPickerSpectrumStyle
    get() {
      val ordinal = Slot.COLOR_PICKER_SPECTRUM_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapColorPickerSpectrumStyle()
        styleCache[ordinal] = style
      }
      return style as MarketColorPickerSpectrumStyle
    }

  // The color picker input field style is built by mapColorPickerInputFieldStyle with no
  // arguments.
  val colorPickerInputFieldStyle: MarketColorPickerInputFieldStyle
    get() {
      val ordinal = Slot.COLOR_PICKER_INPUT_FIELD_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapColorPickerInputFieldStyle()
        styleCache[ordinal] = style
      }
      return style as MarketColorPickerInputFieldStyle
    }

  // The combobox style, unkeyed and built once.
  val comboboxStyle: MarketComboboxStyle
    get() {
      val ordinal = Slot.COMBOBOX_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapComboboxStyle()
        styleCache[ordinal] = style
      }
      return style as MarketComboboxStyle
    }

  // The content card style is built by mapContentCard and stored under CONTENT_CARD_STYLE.
  val contentCardStyle: MarketContentCardStyle
    get() {
      val ordinal = Slot.CONTENT_CARD_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapContentCard()
        styleCache[ordinal] = style
      }
      return style as MarketContentCardStyle
    }

  // The shared data visualization style. Graph-specific styles are the keyed barGraphStyle and
  // graphContainerStyle maps.
  val dataVizStyle: MarketDataVizStyle
    get() {
      val ordinal = Slot.DATA_VIZ_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapDataVizStyle()
        styleCache[ordinal] = style
      }
      return style as MarketDataVizStyle
    }

  // The date picker and date select field are cached separately, under DATE_PICKER_STYLE and
  // DATE_SELECT_FIELD_STYLE.
  val datePickerStyle: MarketDatePickerStyle
    get() {
      val ordinal = Slot.DATE_PICKER_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapDatePickerStyle()
        styleCache[ordinal] = style
      }
      return style as MarketDatePickerStyle
    }

  // Built by mapDateSelectFieldStyle with no arguments and reused afterwards.
  val dateSelectFieldStyle: MarketDateSelectFieldStyle
    get() {
      val ordinal = Slot.DATE_SELECT_FIELD_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = mapDateSelectFieldStyle()
        styleCache[ordinal] = style
      }
      return style as MarketDateSelectFieldStyle
    }

  // rowStyle reads this map with DividerStyleInputs as its key. So the first row-style lookup also
  // creates this slot's map, if nothing has read it before.
  val dividerStyles: LazyMap<DividerStyleInputs, MarketDividerStyle>
    get() {
      val ordinal = Slot.DIVIDER_STYLES.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { inputs: DividerStyleInputs -> mapDividerStyle(inputs) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<DividerStyleInputs, MarketDividerStyle>
    }

  // Uses the same steps as above. The local is typed Any? explicitly, and mapDragHandleStyle
  // receives this stylesheet.
  public val dragHandleStyle: MarketDragHandleStyle
    get() {
      val ordinal = Slot.DRAG_HANDLE_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapDragHandleStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketDragHandleStyle
    }

  // The elevator style is built by mapElevatorStyle(this) on the first read.
  public val elevatorStyle: MarketElevatorStyle
    get() {
      val ordinal = Slot.ELEVATOR_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapElevatorStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketElevatorStyle
    }

  // The empty state style is built by mapEmptyStateStyle(this) and stored under EMPTY_STATE_STYLE.
  public val emptyStateStyle: MarketEmptyStateStyle
    get() {
      val ordinal = Slot.EMPTY_STATE_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapEmptyStateStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketEmptyStateStyle
    }

  // Three styles share one slot. On the first read, the select field, text field and text area
  // mappers all run together in that order, even if the caller needs only one of them.
  public val fieldStyles: FieldStyles
    get() {
      val ordinal = Slot.FIELD_STYLES.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = FieldStyles(
          mapSelectFieldStyle(this),
          mapTextFieldStyle(this),
          mapTextAreaStyle(this),
        )
        styleCache[ordinal] = style
      }
      return style as FieldStyles
    }

  // Inside a lazyMap block, this is the lambda's MarketStylesheet receiver, and lazyMap binds that
  // receiver to this same instance. Passing this to the mapper therefore passes the owning
  // stylesheet.
  public val quantityTextFieldStyle: LazyMap<QuantityInputField.Variant, MarketQuantityInputStyle>
    get() {
      val ordinal = Slot.QUANTITY_TEXT_FIELD_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        // The explicit type arguments on lazyMap fix the key and value types, so the lambda
        // parameter needs no type of its own.
        style = lazyMap<QuantityInputField.Variant, MarketQuantityInputStyle> { variant ->
          mapQuantityInputStyle(this, variant)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<QuantityInputField.Variant, MarketQuantityInputStyle>
    }

  // Three getters use FilterButton.Size as the key: plain, additional-filters and icon-only. Each
  // keeps its own LazyMap in its own slot.
  public val filterButtonStyles: LazyMap<FilterButton.Size, MarketFilterButtonStyle>
    get() {
      val ordinal = Slot.FILTER_BUTTON_STYLES.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<FilterButton.Size, MarketFilterButtonStyle> { size ->
          mapFilterButtonStyle(this, size)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<FilterButton.Size, MarketFilterButtonStyle>
    }

  // Keyed by the same FilterButton.Size as filterButtonStyles. This map returns
  // MarketAdditionalFiltersButtonStyle values.
  public val additionalFiltersButtonStyle: LazyMap<FilterButton.Size, MarketAdditionalFiltersButtonStyle>
    get() {
      val ordinal = Slot.ADDITIONAL_FILTERS_BUTTON_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<FilterButton.Size, MarketAdditionalFiltersButtonStyle> { size ->
          mapAdditionalFiltersButtonStyle(this, size)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<FilterButton.Size, MarketAdditionalFiltersButtonStyle>
    }

  // This is the icon-only filter button map. It has the same key type as the two above, a
  // different value type, and its own slot.
  public val iconOnlyFilterButtonStyle: LazyMap<FilterButton.Size, MarketIconOnlyFilterButtonStyle>
    get() {
      val ordinal = Slot.ICON_ONLY_FILTER_BUTTON_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<FilterButton.Size, MarketIconOnlyFilterButtonStyle> { size ->
          mapIconOnlyFilterButtonStyle(this, size)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<FilterButton.Size, MarketIconOnlyFilterButtonStyle>
    }

  // The gift card form style is built once by mapGiftCardFormStyle(this).
  public val giftCardFormStyle: MarketGiftCardFormStyle
    get() {
      val ordinal = Slot.GIFT_CARD_FORM_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapGiftCardFormStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketGiftCardFormStyle
    }

  // Keyed by GraphStyleInputs, and resolved apart from barGraphStyle.
  public val graphContainerStyle: LazyMap<GraphStyleInputs, MarketGraphContainerStyle>
    get() {
      val ordinal = Slot.GRAPH_CONTAINER_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<GraphStyleInputs, MarketGraphContainerStyle> { inputs ->
          mapGraphContainerStyle(this, inputs)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<GraphStyleInputs, MarketGraphContainerStyle>
    }

  // Keyed by ScreenContent.ContentWidth. screenContentStyle takes the same key type but uses its
  // own map and mapper.
  public val headerContainerStyle: LazyMap<ScreenContent.ContentWidth, MarketHeaderContainerStyle>
    get() {
      val ordinal = Slot.HEADER_CONTAINER_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<ScreenContent.ContentWidth, MarketHeaderContainerStyle> { contentWidth ->
          mapHeaderContainerStyle(this, contentWidth)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<ScreenContent.ContentWidth, MarketHeaderContainerStyle>
    }

  // The single header style. The keyed header container map above is stored under a different
  // slot.
  public val headerStyle: MarketHeaderStyle
    get() {
      val ordinal = Slot.HEADER_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapHeaderStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketHeaderStyle
    }

  // Keyed by IconButtonStyleInputs. subtleButtonStyles further down also yields
  // MarketIconButtonStyle values, but it is keyed by IconButton.Variant.
  public val iconButtonStyles: LazyMap<IconButtonStyleInputs, MarketIconButtonStyle>
    get() {
      val ordinal = Slot.ICON_BUTTON_STYLES.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<IconButtonStyleInputs, MarketIconButtonStyle> { inputs ->
          mapIconButtonStyle(this, inputs)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<IconButtonStyleInputs, MarketIconButtonStyle>
    }

  // Keyed by IconChoiceButton.Size, which mapIconChoiceButtonStyle receives together with this
  // stylesheet.
  public val iconChoiceButtonStyles: LazyMap<IconChoiceButton.Size, MarketIconChoiceButtonStyle>
    get() {
      val ordinal = Slot.ICON_CHOICE_BUTTON_STYLES.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<IconChoiceButton.Size, MarketIconChoiceButtonStyle> { size ->
          mapIconChoiceButtonStyle(this, size)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<IconChoiceButton.Size, MarketIconChoiceButtonStyle>
    }

  // Keyed by InlineSectionHeaderInputs. The sticky section header is a separate unkeyed style.
  public val inlineSectionHeaderStyles: LazyMap<InlineSectionHeaderInputs, MarketInlineSectionHeaderStyle>
    get() {
      val ordinal = Slot.INLINE_SECTION_HEADER_STYLES.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<InlineSectionHeaderInputs, MarketInlineSectionHeaderStyle> { inputs ->
          mapInlineSectionHeaderStyle(this, inputs)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<InlineSectionHeaderInputs, MarketInlineSectionHeaderStyle>
    }

  // Keyed by InlineStatus.Variant, with one map for all variants.
  public val inlineStatusStyles: LazyMap<InlineStatus.Variant, MarketInlineStatusStyle>
    get() {
      val ordinal = Slot.INLINE_STATUS_STYLES.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<InlineStatus.Variant, MarketInlineStatusStyle> { variant ->
          mapInlineStatusStyle(this, variant)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<InlineStatus.Variant, MarketInlineStatusStyle>
    }

  // The key is a Pair of layout and size. Because Pair compares by both parts, a lookup needs
  // both, written like numpadStyle[layout to size], and the Pair is passed whole to
  // mapNumpadStyle.
  public val numpadStyle: LazyMap<Pair<Numpad.Layout, Numpad.Size>, MarketNumpadStyle>
    get() {
      val ordinal = Slot.NUMPAD_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<Pair<Numpad.Layout, Numpad.Size>, MarketNumpadStyle> { layoutAndSize ->
          mapNumpadStyle(this, layoutAndSize)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<Pair<Numpad.Layout, Numpad.Size>, MarketNumpadStyle>
    }

  // Keyed by MarketPagingTabsStyleInputs, which goes whole to mapPagingTabsStyle.
  public val pagingTabsStyle: LazyMap<MarketPagingTabsStyleInputs, MarketPagingTabsStyle>
    get() {
      val ordinal = Slot.PAGING_TABS_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<MarketPagingTabsStyleInputs, MarketPagingTabsStyle> { inputs ->
          mapPagingTabsStyle(this, inputs)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<MarketPagingTabsStyleInputs, MarketPagingTabsStyle>
    }

  // Keyed by SearchFieldStyleInputs and stored under SEARCH_FIELD_STYLE.
  public val searchFieldStyle: LazyMap<SearchFieldStyleInputs, MarketSearchFieldStyle>
    get() {
      val ordinal = Slot.SEARCH_FIELD_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<SearchFieldStyleInputs, MarketSearchFieldStyle> { inputs ->
          mapSearchFieldStyle(this, inputs)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<SearchFieldStyleInputs, MarketSearchFieldStyle>
    }

  // Keyed by IconButton.Variant. The values have the same type as iconButtonStyles, but they are
  // built by mapSubtleButtonStyle and kept in their own slot.
  public val subtleButtonStyles: LazyMap<IconButton.Variant, MarketIconButtonStyle>
    get() {
      val ordinal = Slot.SUBTLE_BUTTON_STYLES.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = lazyMap<IconButton.Variant, MarketIconButtonStyle> { variant ->
          mapSubtleButtonStyle(this, variant)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<IconButton.Variant, MarketIconButtonStyle>
    }

  // The tab bar style is built once by mapTabBarStyle(this).
  public val tabBarStyle: MarketTabBarStyle
    get() {
      val ordinal = Slot.TAB_BAR_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapTabBarStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketTabBarStyle
    }

  // The badge style is built once by mapBadgeStyle(this).
  public val badgeStyle: MarketBadgeStyle
    get() {
      val ordinal = Slot.BADGE_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapBadgeStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketBadgeStyle
    }

  // The tooltip and its icon button, text button and dialog styles are four separate slots, each
  // filled on its own first read.
  public val tooltipStyle: MarketTooltipStyle
    get() {
      val ordinal = Slot.TOOLTIP_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapTooltipStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketTooltipStyle
    }

  // The icon button that opens a tooltip gets its style from mapTooltipIconButtonStyle, cast to
  // MarketTooltipIconButtonStyle.
  public val tooltipIconButtonStyle: MarketTooltipIconButtonStyle
    get() {
      val ordinal = Slot.TOOLTIP_ICON_BUTTON_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapTooltipIconButtonStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketTooltipIconButtonStyle
    }

  // This is the text button counterpart of the getter above, with its own slot.
  public val tooltipTextButtonStyle: MarketTooltipTextButtonStyle
    get() {
      val ordinal = Slot.TOOLTIP_TEXT_BUTTON_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapTooltipTextButtonStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketTooltipTextButtonStyle
    }

  // Returns the same MarketAnchoredDialogStyle type as the coachmarkDialogStyle values, but as one
  // unkeyed instance.
  public val tooltipDialogStyle: MarketAnchoredDialogStyle
    get() {
      val ordinal = Slot.TOOLTIP_DIALOG_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        style = mapTooltipDialogStyle(this)
        styleCache[ordinal] = style
      }
      return style as MarketAnchoredDialogStyle
    }

  // getOrPut runs its block only when the key is absent and stores the result. It does the read,
  // build and store steps of the longer getters in one call, and the cast then applies to either
  // outcome.
  val pageIndicatorStyle: MarketPageIndicatorStyle
    get() = styleCache.getOrPut(Slot.PAGE_INDICATOR_STYLE.ordinal) { mapPageIndicatorStyle() } as MarketPageIndicatorStyle

  // The cast applies to the whole getOrPut result, so it also checks a value that was already
  // stored, not only a new one.
  val pillStyle: LazyMap<PillStyleInputs, MarketPillStyle>
    get() = styleCache.getOrPut(Slot.PILL_STYLE.ordinal) {
      // Keyed by PillStyleInputs, and built through the lazyMap helper with this stylesheet as the
      // receiver.
      lazyMap { inputs: PillStyleInputs -> mapPillStyle(inputs) }
    } as LazyMap<PillStyleInputs, MarketPillStyle>

  // Keyed by ProgressMeterInputs. barActivityIndicatorStyle reads this map, so the map is created
  // even by callers that only ask for the activity indicator.
  val progressMeterStyle: LazyMap<ProgressMeterInputs, MarketProgressMeterStyle>
    get() = styleCache.getOrPut(Slot.PROGRESS_METER_STYLE.ordinal) {
      lazyMap { inputs: ProgressMeterInputs -> mapProgressMeterStyle(inputs) }
    } as LazyMap<ProgressMeterInputs, MarketProgressMeterStyle>

  // This has no slot of its own. Each read builds a new ProgressMeterInputs from
  // ProgressMeterDefaults.size, looks it up in progressMeterStyle, and takes the
  // barProgressMeterStyle field from the result.
  val barActivityIndicatorStyle: MarketBarProgressMeterStyle
    get() = progressMeterStyle[ProgressMeterInputs(ProgressMeterDefaults.size)].barProgressMeterStyle

  // Keyed by QrCode.Type, with one map for all QR code types.
  val qrCodeStyle: LazyMap<QrCode.Type, MarketQrCodeStyle>
    get() = styleCache.getOrPut(Slot.QR_CODE_STYLE.ordinal) {
      lazyMap { type: QrCode.Type -> mapQrCodeStyle(type) }
    } as LazyMap<QrCode.Type, MarketQrCodeStyle>

  // Keyed by RadialProgressMeterInputs. radialActivityIndicatorStyles returns this exact map.
  val radialProgressMeterStyles:
    LazyMap<RadialProgressMeterInputs, MarketRadialProgressMeterStyle>
    get() = styleCache.getOrPut(Slot.RADIAL_PROGRESS_METER_STYLES.ordinal) {
      lazyMap { inputs: RadialProgressMeterInputs -> mapRadialProgressMeterStyle(inputs) }
    } as LazyMap<RadialProgressMeterInputs, MarketRadialProgressMeterStyle>

  // This is an alias with no slot. It returns the radialProgressMeterStyles map itself, so lookups
  // through either name share the same map.
  val radialActivityIndicatorStyles:
    LazyMap<RadialProgressMeterInputs, MarketRadialProgressMeterStyle>
    get() = radialProgressMeterStyles

  // The radio style is built once by mapRadioStyle with no arguments.
  val radioStyle: MarketRadioStyle
    get() = styleCache.getOrPut(Slot.RADIO_STYLE.ordinal) { mapRadioStyle() } as MarketRadioStyle

  // The toolbar style is cached apart from richTextAreaStyle, which has its own slot further down.
  val richTextAreaToolbarStyle: MarketRichTextAreaToolbarStyle
    get() = styleCache.getOrPut(Slot.RICH_TEXT_AREA_TOOLBAR_STYLE.ordinal) { mapRichTextAreaToolbarStyle() } as MarketRichTextAreaToolbarStyle

  // Keyed by RowStyleInputs. rowStyle reads both this map and rowElementsStyle with the same key.
  val rowBlockStyle: LazyMap<RowStyleInputs, MarketRowBlockStyle>
    get() = styleCache.getOrPut(Slot.ROW_BLOCK_STYLE.ordinal) {
      lazyMap { inputs: RowStyleInputs -> mapRowBlockStyle(inputs) }
    } as LazyMap<RowStyleInputs, MarketRowBlockStyle>

  // Keyed by RowStyleInputs. The values go into the rowElementsStyle field of each MarketRowStyle.
  val rowElementsStyle: LazyMap<RowStyleInputs, MarketRowElementsStyle>
    get() = styleCache.getOrPut(Slot.ROW_ELEMENTS_STYLE.ordinal) {
      lazyMap { inputs: RowStyleInputs -> mapRowElementsStyle(inputs) }
    } as LazyMap<RowStyleInputs, MarketRowElementsStyle>

  // Row styles have no mapper of their own. Each value is assembled from three other getters.
  val rowStyle: LazyMap<RowStyleInputs, MarketRowStyle>
    get() = styleCache.getOrPut(Slot.ROW_STYLE.ordinal) {
      // For one RowStyleInputs, the elements and block styles come from the maps above with the
      // same key, and the divider style comes from dividerStyles under the fixed
      // DividerStyleInputs key. The first row lookup therefore creates the ROW_ELEMENTS_STYLE,
      // ROW_BLOCK_STYLE and DIVIDER_STYLES maps too.
      lazyMap { _, _, _, _, styleInputs: RowStyleInputs ->
        MarketRowStyle(
          rowElementsStyle = rowElementsStyle[styleInputs],
          rowBlockStyle = rowBlockStyle[styleInputs],
          dividerStyle = dividerStyles[DividerStyleInputs],
        )
      }
    } as LazyMap<RowStyleInputs, MarketRowStyle>

  // Keyed by SegmentedControl.Size, which reaches mapSegmentedControlStyle through the lambda.
  val segmentedControlStyles:
    LazyMap<SegmentedControl.Size, MarketSegmentedControlStyle>
    get() = styleCache.getOrPut(Slot.SEGMENTED_CONTROL_STYLES.ordinal) {
      lazyMap { size: SegmentedControl.Size -> mapSegmentedControlStyle(size) }
    } as LazyMap<SegmentedControl.Size, MarketSegmentedControlStyle>

  // Keyed by SkeletonLoaderInputs and stored under SKELETON_LOADER_STYLE.
  val skeletonLoaderStyle:
    LazyMap<SkeletonLoaderInputs, MarketSkeletonLoaderStyle>
    get() = styleCache.getOrPut(Slot.SKELETON_LOADER_STYLE.ordinal) {
      lazyMap { inputs: SkeletonLoaderInputs -> mapSkeletonLoaderStyle(inputs) }
    } as LazyMap<SkeletonLoaderInputs, MarketSkeletonLoaderStyle>

  // The sticky section header style is unkeyed and built by mapStickySectionHeaderStyle.
  val stickySectionHeaderStyle: MarketStickySectionHeaderStyle
    get() = styleCache.getOrPut(Slot.STICKY_SECTION_HEADER_STYLE.ordinal) { mapStickySectionHeaderStyle() } as MarketStickySectionHeaderStyle

  // The table style and the five table cell styles after it each have their own slot. Building the
  // table style does not build any cell style here.
  val tableStyle: MarketTableStyle
    get() = styleCache.getOrPut(Slot.TABLE_STYLE.ordinal) { mapTableStyle() } as MarketTableStyle

  // The scrolling table is cached apart from tableStyle, with its own mapper.
  val scrollingTableStyle: MarketScrollingTableStyle
    get() = styleCache.getOrPut(Slot.SCROLLING_TABLE_STYLE.ordinal) { mapScrollingTableStyle() } as MarketScrollingTableStyle

  // The header cell style is built once by mapTableHeaderCellStyle.
  val tableHeaderCellStyle: MarketTableHeaderCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_HEADER_CELL_STYLE.ordinal) { mapTableHeaderCellStyle() } as MarketTableHeaderCellStyle

  // The text cell style is built once by mapTableTextCellStyle.
  val tableTextCellStyle: MarketTableTextCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_TEXT_CELL_STYLE.ordinal) { mapTableTextCellStyle() } as MarketTableTextCellStyle

  // The select cell style is built once by mapTableSelectCellStyle.
  val tableSelectCellStyle: MarketTableSelectCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_SELECT_CELL_STYLE.ordinal) { mapTableSelectCellStyle() } as MarketTableSelectCellStyle

  // The input cell style is built once by mapTableInputCellStyle.
  val tableInputCellStyle: MarketTableInputCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_INPUT_CELL_STYLE.ordinal) { mapTableInputCellStyle() } as MarketTableInputCellStyle

  // The custom cell style is built once by mapTableCustomCellStyle.
  val tableCustomCellStyle: MarketTableCustomCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_CUSTOM_CELL_STYLE.ordinal) { mapTableCustomCellStyle() } as MarketTableCustomCellStyle

  // The tag style is built once by mapTagStyle.
  val tagStyle: MarketTagStyle
    get() = styleCache.getOrPut(Slot.TAG_STYLE.ordinal) { mapTagStyle() } as MarketTagStyle

  // The slot is named for text field accessories, while the mapper is mapFieldAccessoriesStyle.
  // Both refer to the single MarketFieldAccessoriesStyle kept here.
  val textFieldAccessoriesStyle: MarketFieldAccessoriesStyle
    get() = styleCache.getOrPut(Slot.TEXT_FIELD_ACCESSORIES_STYLE.ordinal) { mapFieldAccessoriesStyle() } as MarketFieldAccessoriesStyle

  // The field container style has its own slot, apart from fieldStyles, which holds the select,
  // text field and text area styles.
  val fieldContainerStyle: MarketFieldContainerStyle
    get() = styleCache.getOrPut(Slot.FIELD_CONTAINER_STYLE.ordinal) { mapFieldContainerStyle() } as MarketFieldContainerStyle

  // The rich text area style is cached apart from the toolbar style above.
  val richTextAreaStyle: MarketRichTextAreaStyle
    get() = styleCache.getOrPut(Slot.RICH_TEXT_AREA_STYLE.ordinal) { mapRichTextAreaStyle() } as MarketRichTextAreaStyle

  // Keyed by ScreenContent.ContentWidth, the same key type as headerContainerStyle.
  val screenContentStyle: LazyMap<ScreenContent.ContentWidth, MarketScreenContentStyle>
    get() = styleCache.getOrPut(Slot.SCREEN_CONTENT_STYLE.ordinal) {
      lazyMap { contentWidth: ScreenContent.ContentWidth -> mapScreenContentStyle(contentWidth) }
    } as LazyMap<ScreenContent.ContentWidth, MarketScreenContentStyle>

  // The swipe actions style is built once by mapSwipeActionsStyle.
  val swipeActionsStyle: MarketSwipeActionsStyle
    get() = styleCache.getOrPut(Slot.SWIPE_ACTIONS_STYLE.ordinal) { mapSwipeActionsStyle() } as MarketSwipeActionsStyle

  // Groups the three transitions that the animations getter returns. As a data class, two
  // Animations with equal transitions compare equal.
  public data class Animations(
    public val enter: Transition,
    public val exit: Transition,
    public val move: Transition,
  ) {

    /**
     * A transition is one easing curve plus three Int speeds. Their unit is set by whatever
     * produces and reads them, not by this class.
     */
    public data class Transition(
      val easing: CubicBezierPoints,
      val speedSlow: Int,
      val speedModerate: Int,
      val speedFast: Int,
    )

  }

  /**
   * Holds the theme-level corner radii.
   */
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

  // From here the getters use the cached helper. T is inferred from the property type, so lazyMap
  // can infer CalculatorStyleInputs as the key without the lambda naming it.
  public val calculatorStyle: LazyMap<CalculatorStyleInputs, MarketCalculatorStyle>
    get() = cached(Slot.CALCULATOR_STYLE) {
      lazyMap { inputs ->
        mapCalculatorStyles(this, inputs)
      }
    }

  // The same cache steps through cached(). mapHardwareSliderStyle(this) runs only when
  // HARDWARE_SLIDER_STYLE is empty.
  public val hardwareSliderStyle: MarketHardwareSliderStyle
    get() = cached(Slot.HARDWARE_SLIDER_STYLE) {
      mapHardwareSliderStyle(this)
    }

  // Stored under INVERSE, so one stylesheet keeps a single inverse for its whole life. Reading
  // inverse on that inverse builds a new third instance, not the original, because each instance
  // has its own cache.
  public val inverse: MarketStylesheet
    get() = cached(Slot.INVERSE) {
      // The call parentheses make this resolve to the private inverse() function below, not to the
      // property being defined.
      inverse()
    }

  // The pull-refresh indicator style is built once by mapPullRefreshIndicatorStyle(this).
  public val pullRefreshIndicatorStyle: MarketPullRefreshIndicatorStyle
    get() = cached(Slot.PULL_REFRESH_INDICATOR_STYLE) {
      mapPullRefreshIndicatorStyle(this)
    }

  // The reorderable column style is built once by mapReorderableColumnStyle(this).
  public val reorderableColumnStyle: MarketReorderableColumnStyle
    get() = cached(Slot.REORDERABLE_COLUMN_STYLE) {
      mapReorderableColumnStyle(this)
    }

  // The regular slider style is cached apart from the hardware slider style above.
  public val sliderStyle: MarketSliderStyle
    get() = cached(Slot.SLIDER_STYLE) {
      mapSliderStyle(this)
    }

  // Keyed by MarketStepperStyleInputs. Named arguments are used, so reordering the mapper's
  // parameters would not mix up this call.
  public val stepperStyles: LazyMap<MarketStepperStyleInputs, MarketStepperStyle>
    get() = cached(Slot.STEPPER_STYLES) {
      lazyMap { inputs ->
        mapStepperStyle(stylesheet = this, inputs = inputs)
      }
    }

  // The text link group style and the text link style take the same TextLinkStyleInputs key. They
  // keep two separate maps in two slots.
  public val textLinkGroupStyles: LazyMap<TextLinkStyleInputs, MarketTextLinkGroupStyle>
    get() = cached(Slot.TEXT_LINK_GROUP_STYLES) {
      lazyMap { inputs ->
        mapTextLinkGroupStyle(stylesheet = this, inputs = inputs)
      }
    }

  // Keyed by TextLinkStyleInputs, and built by mapTextLinkStyle with this stylesheet.
  public val textLinkStyles: LazyMap<TextLinkStyleInputs, MarketTextLinkStyle>
    get() = cached(Slot.TEXT_LINK_STYLES) {
      lazyMap { inputs ->
        mapTextLinkStyle(stylesheet = this, inputs = inputs)
      }
    }

  // Keyed by MarketLabelType. The values are MarketLabelStyle, not the MarketTextStyle entries of
  // typographies.
  public val textStyles: LazyMap<MarketLabelType, MarketLabelStyle>
    get() = cached(Slot.TEXT_STYLES) {
      lazyMap { labelType ->
        mapTextStyles(stylesheet = this, labelType = labelType)
      }
    }

  // The time picker style is built once by mapTimePickerStyle(this).
  public val timePickerStyle: MarketTimePickerStyle
    get() = cached(Slot.TIME_PICKER_STYLE) {
      mapTimePickerStyle(this)
    }

  // The toast service style is unkeyed. The per-type toast styles are in the map below.
  public val toastServiceStyle: MarketToastServiceStyle
    get() = cached(Slot.TOAST_SERVICE_STYLE) {
      mapToastServiceStyle(this)
    }

  // Keyed by ToastType. The lambda names its parameter marketToastType and passes it as the
  // mapper's type argument.
  public val toastStyle: LazyMap<ToastType, MarketToastStyle>
    get() = cached(Slot.TOAST_STYLE) {
      lazyMap { marketToastType ->
        mapToastStyle(
          stylesheet = this,
          type = marketToastType,
        )
      }
    }

  // The toggle style is built once by mapToggle(this).
  public val toggleStyle: MarketToggleStyle
    get() = cached(Slot.TOGGLE_STYLE) {
      mapToggle(this)
    }

  // The tri-state checkbox style is built by mapTriStateCheckboxStyle, separately from
  // checkboxStyle.
  public val triStateCheckboxStyle: MarketTriStateCheckboxStyle
    get() = cached(Slot.TRI_STATE_CHECKBOX_STYLE) {
      mapTriStateCheckboxStyle(this)
    }

  // Called only from the inverse property, which caches its result. Calling it directly would
  // build a new stylesheet each time.
  private fun inverse(): MarketStylesheet {
    // Only the color tokens are swapped, through ColorThemeEntries.inverse. The dimension,
    // animation and typography tokens and the slicing context are passed through unchanged. The
    // new instance starts with an empty cache, so each of its styles is built again from the
    // inverted colors.
    return MarketStylesheet(
      ColorThemeEntries.inverse(colorTokens),
      dimenTokens,
      animationTokens,
      typographyTokens,
      slicingContext,
    )
  }

  // This is not cached. Each read asks slicingContext for its resolved increasedContrast trait,
  // unlike the styles, which keep whatever they were built with.
  public val increaseContrast: Boolean
    get() = slicingContext.resolvedTraits.increasedContrast

  /**
   * Holds the theme-level colors.
   * All Market Color Tokens.
   */
  data class Colors(
    val extended: ExtendedColors,
    // region Text
    val text10: MarketColor,
    val text20: MarketColor,
    val text30: MarketColor,
    val textInverse: MarketColor,
    // endregion
    // region Fill
    val fill10: MarketColor,
    val fill20: MarketColor,
    val fill30: MarketColor,
    val fill40: MarketColor,
    val fill50: MarketColor,
    val fillInverse: MarketColor,
    // endregion
    // region Divider
    val divider10: MarketColor,
    val divider20: MarketColor,
    // endregion
    // region Surface
    val surface5: MarketColor,
    val surface10: MarketColor,
    val surface20: MarketColor,
    val surface30: MarketColor,
    val surfaceInverse: MarketColor,
    // endregion
    // region Black and white
    val textBlack: MarketColor,
    val fillBlack: MarketColor,
    val textWhite: MarketColor,
    val fillWhite: MarketColor,
    // endregion
    // region Emphasis
    val emphasisText: MarketColor,
    val emphasisFill: MarketColor,
    val emphasis10: MarketColor,
    val emphasis20: MarketColor,
    val emphasis30: MarketColor,
    val emphasis40: MarketColor,
    // endregion
    // region Success
    val successText: MarketColor,
    val successFill: MarketColor,
    val success10: MarketColor,
    val success20: MarketColor,
    val success30: MarketColor,
    val success40: MarketColor,
    // endregion
    // region Warning
    val warningText: MarketColor,
    val warningFill: MarketColor,
    val warning10: MarketColor,
    val warning20: MarketColor,
    val warning30: MarketColor,
    val warning40: MarketColor,
    // endregion
    // region Critical
    val criticalText: MarketColor,
    val criticalFill: MarketColor,
    val critical10: MarketColor,
    val critical20: MarketColor,
    val critical30: MarketColor,
    val critical40: MarketColor,
  // endregion
  )

  /**
   * An extended color palette.
   *
   * Each color has one "fill" color, one "text" color, and four "tint" colors.
   */
  public data class ExtendedColors(
    val greenFill: MarketColor,
    val greenText: MarketColor,
    val green10: MarketColor,
    val green20: MarketColor,
    val green30: MarketColor,
    val green40: MarketColor,
    val forestFill: MarketColor,
    val forestText: MarketColor,
    val forest10: MarketColor,
    val forest20: MarketColor,
    val forest30: MarketColor,
    val forest40: MarketColor,
    val tealFill: MarketColor,
    val tealText: MarketColor,
    val teal10: MarketColor,
    val teal20: MarketColor,
    val teal30: MarketColor,
    val teal40: MarketColor,
    val blueFill: MarketColor,
    val blueText: MarketColor,
    val blue10: MarketColor,
    val blue20: MarketColor,
    val blue30: MarketColor,
    val blue40: MarketColor,
    val skyFill: MarketColor,
    val skyText: MarketColor,
    val sky10: MarketColor,
    val sky20: MarketColor,
    val sky30: MarketColor,
    val sky40: MarketColor,
    val purpleFill: MarketColor,
    val purpleText: MarketColor,
    val purple10: MarketColor,
    val purple20: MarketColor,
    val purple30: MarketColor,
    val purple40: MarketColor,
    val pinkFill: MarketColor,
    val pinkText: MarketColor,
    val pink10: MarketColor,
    val pink20: MarketColor,
    val pink30: MarketColor,
    val pink40: MarketColor,
    val burgundyFill: MarketColor,
    val burgundyText: MarketColor,
    val burgundy10: MarketColor,
    val burgundy20: MarketColor,
    val burgundy30: MarketColor,
    val burgundy40: MarketColor,
    val redFill: MarketColor,
    val redText: MarketColor,
    val red10: MarketColor,
    val red20: MarketColor,
    val red30: MarketColor,
    val red40: MarketColor,
    val orangeFill: MarketColor,
    val orangeText: MarketColor,
    val orange10: MarketColor,
    val orange20: MarketColor,
    val orange30: MarketColor,
    val orange40: MarketColor,
    val goldFill: MarketColor,
    val goldText: MarketColor,
    val gold10: MarketColor,
    val gold20: MarketColor,
    val gold30: MarketColor,
    val gold40: MarketColor,
    val yellowFill: MarketColor,
    val yellowText: MarketColor,
    val yellow10: MarketColor,
    val yellow20: MarketColor,
    val yellow30: MarketColor,
    val yellow40: MarketColor,
    val taupeFill: MarketColor,
    val taupeText: MarketColor,
    val taupe10: MarketColor,
    val taupe20: MarketColor,
    val taupe30: MarketColor,
    val taupe40: MarketColor,
    val brownFill: MarketColor,
    val brownText: MarketColor,
    val brown10: MarketColor,
    val brown20: MarketColor,
    val brown30: MarketColor,
    val brown40: MarketColor,
  )

  // These three styles are always produced together and stored under the single FIELD_STYLES slot
  // by the fieldStyles getter.
  public data class FieldStyles(
    val selectFieldStyle: MarketSelectFieldStyle,
    val textFieldStyle: MarketTextFieldStyle,
    val textAreaStyle: MarketTextAreaStyle,
  )

  // Holds the display, text and mono families that fontFamilies returns, all set by one
  // mapFontFamily call.
  public data class FontFamily(
    val squareSansDisplay: MarketFontFamily,
    val squareSansText: MarketFontFamily,
    val squareSansMono: MarketFontFamily,
  )

  // The named weights fall back to the numeric weights when not given.
  public data class FontWeight(
    private val W_400: MarketFontWeight,
    private val W_500: MarketFontWeight,
    private val W_600: MarketFontWeight,
    val Normal: MarketFontWeight = W_400,
    val Medium: MarketFontWeight = W_500,
    val SemiBold: MarketFontWeight = W_600,
  ) {
    // Callers elsewhere read the weights in lower camel case; these read the same values. Their
    // JVM getters take other names, since getNormal would clash with the one of Normal.
    @get:JvmName("normalWeight") val normal: MarketFontWeight get() = Normal
    // Like normal above, medium only reads the Medium property, so it reflects any explicit Medium
    // argument rather than W_500.
    @get:JvmName("mediumWeight") val medium: MarketFontWeight get() = Medium
    @get:JvmName("semiBoldWeight") val semiBold: MarketFontWeight get() = SemiBold
  }

  // Pairs the two size classes that the sizeClass getter copies from dimenTokens. The data class
  // gives equality over both.
  public data class SizeClass(
    val horizontal: MarketHorizontalSizeClass,
    val vertical: MarketVerticalSizeClass,
  )

  // Each entry's ordinal is the key into styleCache. Since the cache lives only as long as its
  // instance and is never saved, reordering or inserting entries only renumbers keys. Each getter
  // still needs its own entry.
  private enum class Slot {
    /**
     * First entry, ordinal 0, read by the colors getter.
     */
    COLORS,
    SIZE_CLASS,
    SPACINGS,
    BORDER_RADII,
    ANIMATIONS,
    TYPOGRAPHIES,
    FONT_FAMILIES,
    FONT_WEIGHTS,
    BLADE_STYLE,
    DIALOG_STYLE,
    DIALOG_CONTENT_STYLE,
    DIALOG_CONTENT_SCAFFOLD_STYLE,
    NARROW_VIEWPORT_SHEET_STYLE,
    WIDE_VIEWPORT_SHEET_STYLE,
    PARTIAL_MODAL_STYLE,
    OVERLAY_MANAGER_STYLE,
    PARTIAL_MODAL_COMPOSE_OVERLAY_STYLE,
    FULL_MODAL_COMPOSE_OVERLAY_STYLE,
    DIALOG_MODAL_COMPOSE_OVERLAY_STYLE,
    BLADE_COMPOSE_OVERLAY_STYLE,
    ANCHORED_COMPOSE_OVERLAY_STYLE,
    GLASS_COMPOSE_OVERLAY_STYLE,
    FULL_MODAL_STYLE,
    WIDE_VIEWPORT_POPOVER_STYLE,
    ACCESSORY_STYLE,
    AVATAR_STYLE,
    AVATAR_BUTTON_STYLES,
    ACCORDION_STYLE,
    CONTENT_EXPANDER_STYLE,
    ACTION_CARD_STYLE,
    BANNER_STYLE,
    BAR_PROGRESS_METER_STYLE,
    BAR_GRAPH_STYLE,
    BREADCRUMBS_STYLE,
    BUTTON_GROUP_STYLE,
    BUTTON_STYLES,
    CARD_FORM_STYLE,
    CAROUSEL_STYLE,
    CHECKBOX_STYLE,
    CHOICE_BUTTON_STYLES,
    COACHMARK_STYLE,
    COACHMARK_DIALOG_STYLE,
    COLOR_PICKER_STYLE,
    COLOR_PICKER_SWATCH_GRID_STYLE,
    COLOR_PICKER_SPECTRUM_STYLE,
    COLOR_PICKER_INPUT_FIELD_STYLE,
    COMBOBOX_STYLE,
    CONTENT_CARD_STYLE,
    DATA_VIZ_STYLE,
    DATE_PICKER_STYLE,
    DATE_SELECT_FIELD_STYLE,
    DIVIDER_STYLES,
    DRAG_HANDLE_STYLE,
    ELEVATOR_STYLE,
    EMPTY_STATE_STYLE,
    FIELD_STYLES,
    QUANTITY_TEXT_FIELD_STYLE,
    FILTER_BUTTON_STYLES,
    ADDITIONAL_FILTERS_BUTTON_STYLE,
    ICON_ONLY_FILTER_BUTTON_STYLE,
    GIFT_CARD_FORM_STYLE,
    GRAPH_CONTAINER_STYLE,
    HEADER_CONTAINER_STYLE,
    HEADER_STYLE,
    ICON_BUTTON_STYLES,
    ICON_CHOICE_BUTTON_STYLES,
    INLINE_SECTION_HEADER_STYLES,
    INLINE_STATUS_STYLES,
    NUMPAD_STYLE,
    PAGING_TABS_STYLE,
    SEARCH_FIELD_STYLE,
    SUBTLE_BUTTON_STYLES,
    TAB_BAR_STYLE,
    BADGE_STYLE,
    TOOLTIP_STYLE,
    TOOLTIP_ICON_BUTTON_STYLE,
    TOOLTIP_TEXT_BUTTON_STYLE,
    TOOLTIP_DIALOG_STYLE,
    PAGE_INDICATOR_STYLE,
    PILL_STYLE,
    PROGRESS_METER_STYLE,
    QR_CODE_STYLE,
    RADIAL_PROGRESS_METER_STYLES,
    RADIO_STYLE,
    RICH_TEXT_AREA_TOOLBAR_STYLE,
    ROW_BLOCK_STYLE,
    ROW_ELEMENTS_STYLE,
    ROW_STYLE,
    SEGMENTED_CONTROL_STYLES,
    SKELETON_LOADER_STYLE,
    STICKY_SECTION_HEADER_STYLE,
    TABLE_STYLE,
    SCROLLING_TABLE_STYLE,
    TABLE_HEADER_CELL_STYLE,
    TABLE_TEXT_CELL_STYLE,
    TABLE_SELECT_CELL_STYLE,
    TABLE_INPUT_CELL_STYLE,
    TABLE_CUSTOM_CELL_STYLE,
    TAG_STYLE,
    TEXT_FIELD_ACCESSORIES_STYLE,
    FIELD_CONTAINER_STYLE,
    RICH_TEXT_AREA_STYLE,
    SCREEN_CONTENT_STYLE,
    SWIPE_ACTIONS_STYLE,
    TEXT_LINK_STYLES,
    TEXT_LINK_GROUP_STYLES,
    TEXT_STYLES,
    TIME_PICKER_STYLE,
    TOAST_SERVICE_STYLE,
    TOAST_STYLE,
    TOGGLE_STYLE,
    PULL_REFRESH_INDICATOR_STYLE,
    TRI_STATE_CHECKBOX_STYLE,
    SLIDER_STYLE,
    HARDWARE_SLIDER_STYLE,
    STEPPER_STYLES,
    REORDERABLE_COLUMN_STYLE,
    CALCULATOR_STYLE,
    INVERSE
  }

  /**
   * All fourteen steps are required and have no defaults, so adding a step breaks every
   * constructor call that does not pass it. The numeric suffix only names the step; the actual
   * size comes from the DimenModel passed in.
   *
   * Every field is the same DimenModel type, so swapped positional arguments compile unnoticed;
   * use named arguments. Reordering fields silently changes componentN() destructuring.
   */
  public data class Spacings(
    val spacing25: DimenModel,
    val spacing50: DimenModel,
    val spacing100: DimenModel,
    val spacing150: DimenModel,
    val spacing200: DimenModel,
    val spacing250: DimenModel,
    val spacing300: DimenModel,
    val spacing400: DimenModel,
    val spacing500: DimenModel,
    val spacing600: DimenModel,
    val spacing800: DimenModel,
    val spacing1000: DimenModel,
    val spacing1500: DimenModel,
    val spacing2000: DimenModel
  )

  /**
   * Every field is a MarketTextStyle, so a swapped positional argument still compiles; pass them
   * by name. The declaration order is not uniform: display runs 20 then 10, heading and the plain
   * weights run upward, and the tabular and mono groups run 30 down to 10. This order also fixes
   * copy() positions and componentN() destructuring.
   *
   * Holds all MARKET [MarketTextStyle]s, grouped by family, size and weight.
   */
  public data class Typography(
    // MARKET
    val display20: MarketTextStyle,
    val display10: MarketTextStyle,
    val heading5: MarketTextStyle,
    val heading10: MarketTextStyle,
    val heading20: MarketTextStyle,
    val heading30: MarketTextStyle,
    val paragraph10: MarketTextStyle,
    val paragraph20: MarketTextStyle,
    val paragraph30: MarketTextStyle,
    val medium10: MarketTextStyle,
    val medium20: MarketTextStyle,
    val medium30: MarketTextStyle,
    val semibold10: MarketTextStyle,
    val semibold20: MarketTextStyle,
    val semibold30: MarketTextStyle,
    // TABULAR
    val tabularDisplay20: MarketTextStyle,
    val tabularDisplay10: MarketTextStyle,
    val tabularHeading30: MarketTextStyle,
    val tabularHeading20: MarketTextStyle,
    val tabularHeading10: MarketTextStyle,
    val tabularParagraph30: MarketTextStyle,
    val tabularParagraph20: MarketTextStyle,
    val tabularParagraph10: MarketTextStyle,
    val tabularMedium30: MarketTextStyle,
    val tabularMedium20: MarketTextStyle,
    val tabularMedium10: MarketTextStyle,
    val tabularSemibold30: MarketTextStyle,
    val tabularSemibold20: MarketTextStyle,
    val tabularSemibold10: MarketTextStyle,
    // MONO
    val monoDisplay20: MarketTextStyle,
    val monoDisplay10: MarketTextStyle,
    val monoHeading30: MarketTextStyle,
    val monoHeading20: MarketTextStyle,
    val monoHeading10: MarketTextStyle,
    val monoParagraph30: MarketTextStyle,
    val monoParagraph20: MarketTextStyle,
    val monoParagraph10: MarketTextStyle,
    val monoMedium30: MarketTextStyle,
    val monoMedium20: MarketTextStyle,
    val monoMedium10: MarketTextStyle,
    val monoSemibold30: MarketTextStyle,
    val monoSemibold20: MarketTextStyle,
    val monoSemibold10: MarketTextStyle,
  )
}
