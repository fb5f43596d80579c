package com.squareup.ui.market.core.theme

import androidx.collection.MutableIntObjectMap
import com.squareup.ui.market.core.components.defaults.ProgressMeterDefaults
import com.squareup.ui.market.core.components.properties.QrCode
import com.squareup.ui.market.core.components.properties.ScreenContent
import com.squareup.ui.market.core.components.properties.SegmentedControl
import com.squareup.ui.market.core.theme.mappings.PillStyleInputs
import com.squareup.ui.market.core.theme.mappings.mapFieldAccessoriesStyle
import com.squareup.ui.market.core.theme.mappings.mapFieldContainerStyle
import com.squareup.ui.market.core.theme.mappings.mapPageIndicatorStyle
import com.squareup.ui.market.core.theme.mappings.mapPillStyle
import com.squareup.ui.market.core.theme.mappings.mapProgressMeterStyle
import com.squareup.ui.market.core.theme.mappings.mapQrCodeStyle
import com.squareup.ui.market.core.theme.mappings.mapRadialProgressMeterStyle
import com.squareup.ui.market.core.theme.mappings.mapRadioStyle
import com.squareup.ui.market.core.theme.mappings.mapRichTextAreaStyle
import com.squareup.ui.market.core.theme.mappings.mapRichTextAreaToolbarStyle
import com.squareup.ui.market.core.theme.mappings.mapRowBlockStyle
import com.squareup.ui.market.core.theme.mappings.mapRowElementsStyle
import com.squareup.ui.market.core.theme.mappings.mapScreenContentStyle
import com.squareup.ui.market.core.theme.mappings.mapSegmentedControlStyle
import com.squareup.ui.market.core.theme.mappings.mapSkeletonLoaderStyle
import com.squareup.ui.market.core.theme.mappings.mapStickySectionHeaderStyle
import com.squareup.ui.market.core.theme.mappings.mapSwipeActionsStyle
import com.squareup.ui.market.core.theme.mappings.mapTableCustomCellStyle
import com.squareup.ui.market.core.theme.mappings.mapTableHeaderCellStyle
import com.squareup.ui.market.core.theme.mappings.mapTableInputCellStyle
import com.squareup.ui.market.core.theme.mappings.mapTableSelectCellStyle
import com.squareup.ui.market.core.theme.mappings.mapTableStyle
import com.squareup.ui.market.core.theme.mappings.mapTableTextCellStyle
import com.squareup.ui.market.core.theme.mappings.mapScrollingTableStyle
import com.squareup.ui.market.core.theme.mappings.mapTagStyle
import com.squareup.ui.market.core.theme.styles.MarketBarProgressMeterStyle
import com.squareup.ui.market.core.theme.styles.MarketFieldAccessoriesStyle
import com.squareup.ui.market.core.theme.styles.MarketFieldContainerStyle
import com.squareup.ui.market.core.theme.styles.MarketPageIndicatorStyle
import com.squareup.ui.market.core.theme.styles.MarketPillStyle
import com.squareup.ui.market.core.theme.styles.MarketProgressMeterStyle
import com.squareup.ui.market.core.theme.styles.MarketQrCodeStyle
import com.squareup.ui.market.core.theme.styles.MarketRadialProgressMeterStyle
import com.squareup.ui.market.core.theme.styles.MarketRadioStyle
import com.squareup.ui.market.core.theme.styles.MarketRichTextAreaStyle
import com.squareup.ui.market.core.theme.styles.MarketRichTextAreaToolbarStyle
import com.squareup.ui.market.core.theme.styles.MarketRowBlockStyle
import com.squareup.ui.market.core.theme.styles.MarketRowElementsStyle
import com.squareup.ui.market.core.theme.styles.MarketRowStyle
import com.squareup.ui.market.core.theme.styles.MarketScreenContentStyle
import com.squareup.ui.market.core.theme.styles.MarketScrollingTableStyle
import com.squareup.ui.market.core.theme.styles.MarketSegmentedControlStyle
import com.squareup.ui.market.core.theme.styles.MarketSkeletonLoaderStyle
import com.squareup.ui.market.core.theme.styles.MarketStickySectionHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketSwipeActionsStyle
import com.squareup.ui.market.core.theme.styles.MarketTableCustomCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTableHeaderCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTableInputCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTableSelectCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTableStyle
import com.squareup.ui.market.core.theme.styles.MarketTableTextCellStyle
import com.squareup.ui.market.core.theme.styles.MarketTagStyle
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary

/**
 * Every style is built on first read and then held in styleCache under its Slot's ordinal, so each
 * mapping function runs at most once per stylesheet instance. Each property must use its own Slot:
 * the cast after getOrPut trusts that the slot only ever holds that property's type. Two
 * properties sharing a slot would throw ClassCastException for plain styles, or fail later for
 * LazyMap values, whose type arguments are not checked.
 */
public class MarketStylesheet :
  Stylesheet<
    MarketStyleDictionary.Colors,
    MarketStyleDictionary.Dimensions,
    MarketStyleDictionary.Animations,
    MarketStyleDictionary.Typographies
  > {

  // Single styles with no inputs are cached directly. Later reads return the same instance rather
  // than calling mapPageIndicatorStyle again.
  val pageIndicatorStyle: MarketPageIndicatorStyle
    get() = styleCache.getOrPut(Slot.PAGE_INDICATOR_STYLE.ordinal) { mapPageIndicatorStyle() } as MarketPageIndicatorStyle

  // Keyed styles cache a LazyMap rather than a style. Its lambda is handed the inputs, so the slot
  // is filled once and the map receives each inputs value.
  val pillStyle: LazyMap<PillStyleInputs, MarketPillStyle>
    get() = styleCache.getOrPut(Slot.PILL_STYLE.ordinal) {
      lazyMap { inputs: PillStyleInputs -> mapPillStyle(inputs) }
    } as LazyMap<PillStyleInputs, MarketPillStyle>

  val progressMeterStyle: LazyMap<ProgressMeterInputs, MarketProgressMeterStyle>
    get() = styleCache.getOrPut(Slot.PROGRESS_METER_STYLE.ordinal) {
      lazyMap { inputs: ProgressMeterInputs -> mapProgressMeterStyle(inputs) }
    } as LazyMap<ProgressMeterInputs, MarketProgressMeterStyle>

  // This style has no slot of its own. It reads the progress meter map at
  // ProgressMeterDefaults.size, so it shares that map's entry and returns the same result as
  // progressMeterStyle for that size.
  val barActivityIndicatorStyle: MarketBarProgressMeterStyle
    get() = progressMeterStyle[ProgressMeterInputs(ProgressMeterDefaults.size)].barProgressMeterStyle

  val qrCodeStyle: LazyMap<QrCode.Type, MarketQrCodeStyle>
    get() = styleCache.getOrPut(Slot.QR_CODE_STYLE.ordinal) {
      lazyMap { type: QrCode.Type -> mapQrCodeStyle(type) }
    } as LazyMap<QrCode.Type, MarketQrCodeStyle>

  // Keyed by the whole RadialProgressMeterInputs value, so any field that differs selects a
  // different entry.
  val radialProgressMeterStyles:
    LazyMap<RadialProgressMeterInputs, MarketRadialProgressMeterStyle>
    get() = styleCache.getOrPut(Slot.RADIAL_PROGRESS_METER_STYLES.ordinal) {
      lazyMap { inputs: RadialProgressMeterInputs -> mapRadialProgressMeterStyle(inputs) }
    } as LazyMap<RadialProgressMeterInputs, MarketRadialProgressMeterStyle>

  // This returns the same LazyMap instance as radialProgressMeterStyles, so both names share one
  // cache and one set of entries. Giving it a separate slot would split them.
  val radialActivityIndicatorStyles:
    LazyMap<RadialProgressMeterInputs, MarketRadialProgressMeterStyle>
    get() = radialProgressMeterStyles

  val radioStyle: MarketRadioStyle
    get() = styleCache.getOrPut(Slot.RADIO_STYLE.ordinal) { mapRadioStyle() } as MarketRadioStyle

  val richTextAreaToolbarStyle: MarketRichTextAreaToolbarStyle
    get() = styleCache.getOrPut(Slot.RICH_TEXT_AREA_TOOLBAR_STYLE.ordinal) { mapRichTextAreaToolbarStyle() } as MarketRichTextAreaToolbarStyle

  // rowStyle reads from this map, so changing how it maps inputs also changes every
  // MarketRowStyle.
  val rowBlockStyle: LazyMap<RowStyleInputs, MarketRowBlockStyle>
    get() = styleCache.getOrPut(Slot.ROW_BLOCK_STYLE.ordinal) {
      lazyMap { inputs: RowStyleInputs -> mapRowBlockStyle(inputs) }
    } as LazyMap<RowStyleInputs, MarketRowBlockStyle>

  // rowStyle reads from this map, so changing how it maps inputs also changes every
  // MarketRowStyle.
  val rowElementsStyle: LazyMap<RowStyleInputs, MarketRowElementsStyle>
    get() = styleCache.getOrPut(Slot.ROW_ELEMENTS_STYLE.ordinal) {
      lazyMap { inputs: RowStyleInputs -> mapRowElementsStyle(inputs) }
    } as LazyMap<RowStyleInputs, MarketRowElementsStyle>

  val rowStyle: LazyMap<RowStyleInputs, MarketRowStyle>
    get() = styleCache.getOrPut(Slot.ROW_STYLE.ordinal) {
      // Only the last lambda argument is used; the first four are ignored. The style for a given
      // RowStyleInputs is built from the rowElementsStyle and rowBlockStyle entries for the same
      // inputs, so it reuses whatever those two maps hold. Their slots are filled on first read,
      // if not already.
      lazyMap { _, _, _, _, styleInputs: RowStyleInputs ->
        MarketRowStyle(
          rowElementsStyle = rowElementsStyle[styleInputs],
          rowBlockStyle = rowBlockStyle[styleInputs]
        )
      }
    } as LazyMap<RowStyleInputs, MarketRowStyle>

  val segmentedControlStyles:
    LazyMap<SegmentedControl.Size, MarketSegmentedControlStyle>
    get() = styleCache.getOrPut(Slot.SEGMENTED_CONTROL_STYLES.ordinal) {
      lazyMap { size: SegmentedControl.Size -> mapSegmentedControlStyle(size) }
    } as LazyMap<SegmentedControl.Size, MarketSegmentedControlStyle>

  val skeletonLoaderStyle:
    LazyMap<SkeletonLoaderInputs, MarketSkeletonLoaderStyle>
    get() = styleCache.getOrPut(Slot.SKELETON_LOADER_STYLE.ordinal) {
      lazyMap { inputs: SkeletonLoaderInputs -> mapSkeletonLoaderStyle(inputs) }
    } as LazyMap<SkeletonLoaderInputs, MarketSkeletonLoaderStyle>

  val stickySectionHeaderStyle: MarketStickySectionHeaderStyle
    get() = styleCache.getOrPut(Slot.STICKY_SECTION_HEADER_STYLE.ordinal) { mapStickySectionHeaderStyle() } as MarketStickySectionHeaderStyle

  val tableStyle: MarketTableStyle
    get() = styleCache.getOrPut(Slot.TABLE_STYLE.ordinal) { mapTableStyle() } as MarketTableStyle

  val scrollingTableStyle: MarketScrollingTableStyle
    get() = styleCache.getOrPut(Slot.SCROLLING_TABLE_STYLE.ordinal) { mapScrollingTableStyle() } as MarketScrollingTableStyle

  val tableHeaderCellStyle: MarketTableHeaderCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_HEADER_CELL_STYLE.ordinal) { mapTableHeaderCellStyle() } as MarketTableHeaderCellStyle

  val tableTextCellStyle: MarketTableTextCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_TEXT_CELL_STYLE.ordinal) { mapTableTextCellStyle() } as MarketTableTextCellStyle

  val tableSelectCellStyle: MarketTableSelectCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_SELECT_CELL_STYLE.ordinal) { mapTableSelectCellStyle() } as MarketTableSelectCellStyle

  val tableInputCellStyle: MarketTableInputCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_INPUT_CELL_STYLE.ordinal) { mapTableInputCellStyle() } as MarketTableInputCellStyle

  val tableCustomCellStyle: MarketTableCustomCellStyle
    get() = styleCache.getOrPut(Slot.TABLE_CUSTOM_CELL_STYLE.ordinal) { mapTableCustomCellStyle() } as MarketTableCustomCellStyle

  val tagStyle: MarketTagStyle
    get() = styleCache.getOrPut(Slot.TAG_STYLE.ordinal) { mapTagStyle() } as MarketTagStyle

  val textFieldAccessoriesStyle: MarketFieldAccessoriesStyle
    get() = styleCache.getOrPut(Slot.TEXT_FIELD_ACCESSORIES_STYLE.ordinal) { mapFieldAccessoriesStyle() } as MarketFieldAccessoriesStyle

  val fieldContainerStyle: MarketFieldContainerStyle
    get() = styleCache.getOrPut(Slot.FIELD_CONTAINER_STYLE.ordinal) { mapFieldContainerStyle() } as MarketFieldContainerStyle

  val richTextAreaStyle: MarketRichTextAreaStyle
    get() = styleCache.getOrPut(Slot.RICH_TEXT_AREA_STYLE.ordinal) { mapRichTextAreaStyle() } as MarketRichTextAreaStyle

  // One entry per ScreenContent.ContentWidth passed in. The map itself is created once, on the
  // first read of this property.
  val screenContentStyle: LazyMap<ScreenContent.ContentWidth, MarketScreenContentStyle>
    get() = styleCache.getOrPut(Slot.SCREEN_CONTENT_STYLE.ordinal) {
      lazyMap { contentWidth: ScreenContent.ContentWidth -> mapScreenContentStyle(contentWidth) }
    } as LazyMap<ScreenContent.ContentWidth, MarketScreenContentStyle>

  val swipeActionsStyle: MarketSwipeActionsStyle
    get() = styleCache.getOrPut(Slot.SWIPE_ACTIONS_STYLE.ordinal) { mapSwipeActionsStyle() } as MarketSwipeActionsStyle

  // Styles keyed by Slot ordinal, each built once on first access.
  private val styleCache = MutableIntObjectMap<Any>()
}
