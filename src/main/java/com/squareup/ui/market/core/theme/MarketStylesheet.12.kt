package com.squareup.ui.market.core.theme

import com.squareup.ui.market.core.text.font.MarketFontWeight
import com.squareup.ui.market.designtokens.market.MarketHorizontalSizeClass
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.market.designtokens.market.MarketVerticalSizeClass
import com.squareup.ui.model.resources.DimenModel

/**
 * The four type arguments bind this stylesheet to the MarketStyleDictionary groups for colors,
 * dimensions, animations and typographies.
 */
public class MarketStylesheet : Stylesheet<
    MarketStyleDictionary.Colors,
    MarketStyleDictionary.Dimensions,
    MarketStyleDictionary.Animations,
    MarketStyleDictionary.Typographies,
  > {

  // The named weights fall back to the numeric weights when not given.
  public data class FontWeight(
    private val W_400: MarketFontWeight,
    private val W_500: MarketFontWeight,
    private val W_600: MarketFontWeight,
    val Normal: MarketFontWeight = W_400,
    val Medium: MarketFontWeight = W_500,
    val SemiBold: MarketFontWeight = W_600,
  )

  /**
   * Equality needs both axes to match, so two instances with the same horizontal class but
   * different vertical classes are not equal.
   */
  public data class SizeClass(
    val horizontal: MarketHorizontalSizeClass,
    val vertical: MarketVerticalSizeClass,
  )

  /**
   * Declaration order fixes each entry's ordinal and its place in entries(), so inserting or
   * reordering entries shifts both for every later entry.
   */
  private enum class Slot {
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

}
