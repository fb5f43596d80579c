package com.squareup.ui.market.core.theme

import androidx.collection.MutableIntObjectMap
import com.squareup.ui.market.core.components.properties.FilterButton
import com.squareup.ui.market.core.components.properties.IconButton
import com.squareup.ui.market.core.components.properties.IconChoiceButton
import com.squareup.ui.market.core.components.properties.InlineStatus
import com.squareup.ui.market.core.components.properties.Numpad
import com.squareup.ui.market.core.components.properties.QuantityInputField
import com.squareup.ui.market.core.components.properties.ScreenContent
import com.squareup.ui.market.core.theme.mappings.InlineSectionHeaderInputs
import com.squareup.ui.market.core.theme.mappings.mapAdditionalFiltersButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapBadgeStyle
import com.squareup.ui.market.core.theme.mappings.mapDragHandleStyle
import com.squareup.ui.market.core.theme.mappings.mapElevatorStyle
import com.squareup.ui.market.core.theme.mappings.mapEmptyStateStyle
import com.squareup.ui.market.core.theme.mappings.mapFilterButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapGiftCardFormStyle
import com.squareup.ui.market.core.theme.mappings.mapGraphContainerStyle
import com.squareup.ui.market.core.theme.mappings.mapHeaderContainerStyle
import com.squareup.ui.market.core.theme.mappings.mapHeaderStyle
import com.squareup.ui.market.core.theme.mappings.mapIconButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapIconChoiceButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapIconOnlyFilterButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapInlineSectionHeaderStyle
import com.squareup.ui.market.core.theme.mappings.mapInlineStatusStyle
import com.squareup.ui.market.core.theme.mappings.mapNumpadStyle
import com.squareup.ui.market.core.theme.mappings.mapPagingTabsStyle
import com.squareup.ui.market.core.theme.mappings.mapQuantityInputStyle
import com.squareup.ui.market.core.theme.mappings.mapSearchFieldStyle
import com.squareup.ui.market.core.theme.mappings.mapSelectFieldStyle
import com.squareup.ui.market.core.theme.mappings.mapSubtleButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapTabBarStyle
import com.squareup.ui.market.core.theme.mappings.mapTextAreaStyle
import com.squareup.ui.market.core.theme.mappings.mapTextFieldStyle
import com.squareup.ui.market.core.theme.mappings.mapTooltipDialogStyle
import com.squareup.ui.market.core.theme.mappings.mapTooltipIconButtonStyle
import com.squareup.ui.market.core.theme.mappings.mapTooltipStyle
import com.squareup.ui.market.core.theme.mappings.mapTooltipTextButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketAdditionalFiltersButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketAnchoredDialogStyle
import com.squareup.ui.market.core.theme.styles.MarketBadgeStyle
import com.squareup.ui.market.core.theme.styles.MarketDragHandleStyle
import com.squareup.ui.market.core.theme.styles.MarketElevatorStyle
import com.squareup.ui.market.core.theme.styles.MarketEmptyStateStyle
import com.squareup.ui.market.core.theme.styles.MarketFilterButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketGiftCardFormStyle
import com.squareup.ui.market.core.theme.styles.MarketHeaderContainerStyle
import com.squareup.ui.market.core.theme.styles.MarketHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketIconButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketIconChoiceButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketIconOnlyFilterButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketInlineSectionHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketInlineStatusStyle
import com.squareup.ui.market.core.theme.styles.MarketNumpadStyle
import com.squareup.ui.market.core.theme.styles.MarketPagingTabsStyle
import com.squareup.ui.market.core.theme.styles.MarketPagingTabsStyleInputs
import com.squareup.ui.market.core.theme.styles.MarketQuantityInputStyle
import com.squareup.ui.market.core.theme.styles.MarketSearchFieldStyle
import com.squareup.ui.market.core.theme.styles.MarketTabBarStyle
import com.squareup.ui.market.core.theme.styles.MarketTooltipIconButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketTooltipStyle
import com.squareup.ui.market.core.theme.styles.MarketTooltipTextButtonStyle
import com.squareup.ui.market.core.theme.styles.dataviz.GraphStyleInputs
import com.squareup.ui.market.core.theme.styles.dataviz.MarketGraphContainerStyle
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import kotlin.Pair

/**
 * Every style below is built on its first read and then held in styleCache for the life of this
 * stylesheet. Each getter follows the same steps: read its slot, build on a miss, store, cast. No
 * lock is taken, so the built-once rule holds only when a slot's first read is not made by two
 * threads at once.
 */
public class MarketStylesheet :
  Stylesheet<
    MarketStyleDictionary.Colors,
    MarketStyleDictionary.Dimensions,
    MarketStyleDictionary.Animations,
    MarketStyleDictionary.Typographies,
    > {

  /**
   * Styles cached by [Slot] ordinal, so each style is only created once and then reused.
   */
  private val styleCache: MutableIntObjectMap<Any>

  public val dragHandleStyle: MarketDragHandleStyle
    get() {
      // The ordinal is the cache key, so each Slot must back exactly one property. Two getters
      // sharing a Slot would read each other's object and fail the cast with a ClassCastException.
      val ordinal = Slot.DRAG_HANDLE_STYLE.ordinal
      // A null entry means the style has not been built yet. This is the only way a miss is
      // detected.
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        // The mapper receives this stylesheet and may read other styles from it, but it must not
        // read dragHandleStyle itself. The slot stays empty until the next line, so such a read
        // would recurse without end.
        style = mapDragHandleStyle(this)
        // The style is stored only after the mapper returns. If the mapper throws, nothing is
        // cached and the next read builds again.
        styleCache[ordinal] = style
      }
      // This cast holds because only this getter writes to this slot.
      return style as MarketDragHandleStyle
    }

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

  public val fieldStyles: FieldStyles
    get() {
      val ordinal = Slot.FIELD_STYLES.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        // The three styles are built together on the first read and passed by position: select,
        // text, then text area.
        style = FieldStyles(
          mapSelectFieldStyle(this),
          mapTextFieldStyle(this),
          mapTextAreaStyle(this),
        )
        // All three field styles are cached as one object under a single slot.
        styleCache[ordinal] = style
      }
      return style as FieldStyles
    }

  /**
   * The cached object is the LazyMap itself, not a single style. One map serves every
   * QuantityInputField.Variant.
   */
  public val quantityTextFieldStyle: LazyMap<QuantityInputField.Variant, MarketQuantityInputStyle>
    get() {
      val ordinal = Slot.QUANTITY_TEXT_FIELD_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        // This step only creates the map. mapQuantityInputStyle is not called here; lazyMap is
        // given the lambda and supplies the variant.
        style = lazyMap<QuantityInputField.Variant, MarketQuantityInputStyle> { variant ->
          mapQuantityInputStyle(this, variant)
        }
        styleCache[ordinal] = style
      }
      // At runtime the cast checks only the LazyMap class, since generic arguments are erased;
      // hence the suppression. A mismatched key or value type would only show up where the map is
      // used.
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<QuantityInputField.Variant, MarketQuantityInputStyle>
    }

  /**
   * filterButtonStyles, additionalFiltersButtonStyle and iconOnlyFilterButtonStyle are all keyed
   * by FilterButton.Size. Each has its own slot and its own map, so one size yields three distinct
   * styles.
   */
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

  /**
   * Each key is a Pair, so a lookup needs both a layout and a size. The whole pair goes to
   * mapNumpadStyle as a single argument.
   */
  public val numpadStyle: LazyMap<Pair<Numpad.Layout, Numpad.Size>, MarketNumpadStyle>
    get() {
      val ordinal = Slot.NUMPAD_STYLE.ordinal
      var style: Any? = styleCache[ordinal]
      if (style == null) {
        // layoutAndSize is passed through unsplit. Any unpacking into layout and size happens
        // inside mapNumpadStyle.
        style = lazyMap<Pair<Numpad.Layout, Numpad.Size>, MarketNumpadStyle> { layoutAndSize ->
          mapNumpadStyle(this, layoutAndSize)
        }
        styleCache[ordinal] = style
      }
      @Suppress("UNCHECKED_CAST")
      return style as LazyMap<Pair<Numpad.Layout, Numpad.Size>, MarketNumpadStyle>
    }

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

  /**
   * This map yields MarketIconButtonStyle, the same type as iconButtonStyles, but it is keyed only
   * by IconButton.Variant and has its own slot. Its entries come from mapSubtleButtonStyle and are
   * never shared with iconButtonStyles.
   */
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

  /**
   * This property is typed as the general MarketAnchoredDialogStyle, not a tooltip-specific type.
   * Its value is whatever mapTooltipDialogStyle builds.
   */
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
}
