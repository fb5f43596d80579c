@file:Suppress("UNCHECKED_CAST")

package com.squareup.ui.market.core.theme

import androidx.collection.MutableIntObjectMap
import com.squareup.ui.market.core.components.properties.Accordion
import com.squareup.ui.market.core.components.properties.AvatarButton
import com.squareup.ui.market.core.components.properties.Banner
import com.squareup.ui.market.core.components.properties.CardForm
import com.squareup.ui.market.core.components.properties.ChoiceButton
import com.squareup.ui.market.core.theme.mappings.mapAccordionStyle
import com.squareup.ui.market.core.theme.mappings.mapActionCard
import com.squareup.ui.market.core.theme.mappings.mapAvatarButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapBannerStyle
import com.squareup.ui.market.core.theme.mappings.mapBarProgressMeterStyle
import com.squareup.ui.market.core.theme.mappings.mapBreadcrumbsStyle
import com.squareup.ui.market.core.theme.mappings.mapButtonGroupStyle
import com.squareup.ui.market.core.theme.mappings.mapButtonStyle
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
import com.squareup.ui.market.core.theme.mappings.mapComboboxStyle
import com.squareup.ui.market.core.theme.mappings.mapContentCard
import com.squareup.ui.market.core.theme.mappings.mapContentExpanderStyle
import com.squareup.ui.market.core.theme.mappings.mapDatePickerStyle
import com.squareup.ui.market.core.theme.mappings.mapDateSelectFieldStyle
import com.squareup.ui.market.core.theme.mappings.mapDividerStyle
import com.squareup.ui.market.core.theme.mappings.dataviz.mapBarGraphStyle
import com.squareup.ui.market.core.theme.mappings.dataviz.mapDataVizStyle
import com.squareup.ui.market.core.theme.styles.MarketAccordionStyle
import com.squareup.ui.market.core.theme.styles.MarketActionCardStyle
import com.squareup.ui.market.core.theme.styles.MarketAnchoredDialogStyle
import com.squareup.ui.market.core.theme.styles.MarketAvatarButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketBannerStyle
import com.squareup.ui.market.core.theme.styles.MarketBarProgressMeterStyle
import com.squareup.ui.market.core.theme.styles.MarketBreadcrumbsStyle
import com.squareup.ui.market.core.theme.styles.MarketBreadcrumbsStyleInputs
import com.squareup.ui.market.core.theme.styles.MarketButtonGroupStyle
import com.squareup.ui.market.core.theme.styles.MarketButtonStyle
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
import com.squareup.ui.market.core.theme.styles.MarketDividerStyle
import com.squareup.ui.market.core.theme.styles.dataviz.GraphStyleInputs
import com.squareup.ui.market.core.theme.styles.dataviz.MarketBarGraphStyle
import com.squareup.ui.market.core.theme.styles.dataviz.MarketDataVizStyle
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary

/**
 * Style provider that builds each component style the first time its getter is read and keeps it
 * for the life of this instance. Every getter follows one pattern: take its Slot's ordinal, build
 * and store the style on a miss, then cast. A new getter needs its own Slot. Reusing another
 * getter's ordinal would return that getter's object and fail the cast.
 */
class MarketStylesheet :
  Stylesheet<
    MarketStyleDictionary.Colors,
    MarketStyleDictionary.Dimensions,
    MarketStyleDictionary.Animations,
    MarketStyleDictionary.Typographies,
    > {

  // -- Caching ---------------------------------------------------------------------------------

  /**
   * Holds each style once it has been built, keyed by the ordinal of its [Slot].
   */
  private val styleCache: MutableIntObjectMap<Any> = MutableIntObjectMap()

  // -- Public getters ---------------------------------------------------------------------------

  val avatarButtonStyles: LazyMap<AvatarButton.Size, MarketAvatarButtonStyle>
    get() {
      // The ordinal is only an in-memory key held by this instance, so reordering Slot entries
      // changes nothing visible. No cached value outlives this object.
      val ordinal = Slot.AVATAR_BUTTON_STYLES.ordinal
      // The map's value type is non-null Any, so null here always means this slot has not been
      // filled yet.
      var style = styleCache[ordinal]
      if (style == null) {
        // mapAvatarButtonStyle is not called here. It is handed to the LazyMap to run for a given
        // size. The map itself is what gets cached, so every caller receives this one instance.
        style = LazyMap<AvatarButton.Size, MarketAvatarButtonStyle> { size -> mapAvatarButtonStyle(size) }
        styleCache[ordinal] = style
      }
      // This is an unchecked cast, allowed by the file-level suppression, and it holds because
      // only this getter writes AVATAR_BUTTON_STYLES. Generics are erased, so this cast checks
      // only for LazyMap. A map with the wrong type arguments would fail later, at the caller's
      // first use of a key or value.
      return style as LazyMap<AvatarButton.Size, MarketAvatarButtonStyle>
    }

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

  val contentExpanderStyle: MarketContentExpanderStyle
    get() {
      val ordinal = Slot.CONTENT_EXPANDER_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        // The store happens only after the build returns. If mapContentExpanderStyle throws, the
        // slot stays empty and the next read tries again instead of caching a failure.
        style = mapContentExpanderStyle()
        styleCache[ordinal] = style
      }
      // For non-generic styles this cast checks the full type, so a Slot mix-up throws
      // ClassCastException right here.
      return style as MarketContentExpanderStyle
    }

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

  val bannerStyle: LazyMap<Banner.Type, MarketBannerStyle>
    get() {
      val ordinal = Slot.BANNER_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { type: Banner.Type -> mapBannerStyle(type) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<Banner.Type, MarketBannerStyle>
    }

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

  val barGraphStyle: LazyMap<GraphStyleInputs, MarketBarGraphStyle>
    get() {
      val ordinal = Slot.BAR_GRAPH_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        // One shared map serves every graph configuration. Whether two GraphStyleInputs count as
        // the same key depends on GraphStyleInputs' equality.
        style = lazyMap { inputs: GraphStyleInputs -> mapBarGraphStyle(inputs) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<GraphStyleInputs, MarketBarGraphStyle>
    }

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

  val coachmarkDialogStyle: LazyMap<CoachmarkStyleInputs, MarketAnchoredDialogStyle>
    get() {
      // This map is keyed by CoachmarkStyleInputs like coachmarkStyle, but it is held under its
      // own Slot. The two maps have different value types, so sharing an entry would break one of
      // the casts.
      val ordinal = Slot.COACHMARK_DIALOG_STYLE.ordinal
      var style = styleCache[ordinal]
      if (style == null) {
        style = lazyMap { inputs: CoachmarkStyleInputs -> mapCoachmarkDialogStyle(inputs) }
        styleCache[ordinal] = style
      }
      return style as LazyMap<CoachmarkStyleInputs, MarketAnchoredDialogStyle>
    }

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

  val dataVizStyle: MarketDataVizStyle
    get() {
      val ordinal = Slot.DATA_VIZ_STYLE.ordinal
      var style = styleCache[ordinal]
      // Each plain style is built at most once per successful read on a given stylesheet. A new
      // MarketStylesheet starts with an empty cache and builds everything again.
      if (style == null) {
        style = mapDataVizStyle()
        styleCache[ordinal] = style
      }
      return style as MarketDataVizStyle
    }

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
}
