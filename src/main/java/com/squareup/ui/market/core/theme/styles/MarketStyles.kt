/*
 * Declares style classes with no members and three singleton input keys. The classes are plain
 * rather than data classes, so equals falls back to identity: two separately built instances of
 * one style are never equal, and only the same instance matches itself. The input keys are data
 * objects, so each has exactly one instance, equal only to itself, whose toString is its own name.
 */
package com.squareup.ui.market.core.theme.styles

// Styles of components this project does not draw itself: the stylesheet builds and caches them,
// and no code here reads a member of them, so they carry none yet.

class MarketAccordionStyle

class MarketActionCardStyle

class MarketAdditionalFiltersButtonStyle

class MarketAnchoredDialogStyle

class MarketAvatarButtonStyle

class MarketAvatarStyle

class MarketBannerStyle

/**
 * The sole field of MarketProgressMeterStyle, so that style's equality rests on this instance's
 * identity.
 */
class MarketBarProgressMeterStyle

class MarketBreadcrumbsStyle

class MarketCalculatorStyle

class MarketCardFormStyle

class MarketCarouselStyle

class MarketCheckboxStyle

class MarketChoiceButtonStyle

class MarketCoachmarkStyle

class MarketColorPickerInputFieldStyle

class MarketColorPickerSpectrumStyle

class MarketColorPickerStyle

class MarketColorPickerSwatchGridStyle

class MarketContentCardStyle

class MarketContentExpanderStyle

class MarketDatePickerStyle

class MarketDateSelectFieldStyle

class MarketDialogContentScaffoldStyle

class MarketDividerStyle

class MarketDragHandleStyle

class MarketElevatorStyle

class MarketEmptyStateStyle

class MarketFieldAccessoriesStyle

class MarketFilterButtonStyle

class MarketGiftCardFormStyle

class MarketHardwareSliderStyle

class MarketHeaderContainerStyle

class MarketIconButtonStyle

class MarketIconChoiceButtonStyle

class MarketIconOnlyFilterButtonStyle

class MarketInlineSectionHeaderStyle

class MarketInlineStatusStyle

class MarketModalDialogStyle

class MarketModalStyle

class MarketNumpadStyle

class MarketPageIndicatorStyle

class MarketPullRefreshIndicatorStyle

class MarketQrCodeStyle

class MarketQuantityInputStyle

class MarketRadialProgressMeterStyle

class MarketRadioStyle

class MarketReorderableColumnStyle

class MarketRichTextAreaStyle

class MarketRichTextAreaToolbarStyle

/**
 * Held by MarketRowStyle; since this compares by identity, two row styles built with separate
 * block styles are unequal even when every other field matches.
 */
class MarketRowBlockStyle

class MarketScreenContentStyle

class MarketScrollingTableStyle

class MarketSegmentedControlStyle

class MarketSkeletonLoaderStyle

class MarketSliderStyle

class MarketStepperStyle

class MarketStickySectionHeaderStyle

class MarketSwipeActionsStyle

class MarketTabBarStyle

class MarketTableCustomCellStyle

class MarketTableHeaderCellStyle

class MarketTableInputCellStyle

class MarketTableSelectCellStyle

class MarketTableStyle

class MarketTableTextCellStyle

class MarketTagStyle

class MarketTextAreaStyle

class MarketTextLinkGroupStyle

class MarketTextLinkStyle

class MarketTimePickerStyle

class MarketToastServiceStyle

class MarketToggleStyle

class MarketTooltipIconButtonStyle

class MarketTooltipStyle

class MarketTooltipTextButtonStyle

class MarketTriStateCheckboxStyle

class ModalSheetStyle

class ModalsBladeStyle

// Keys of keyed styles whose inputs no caller here sets.

data object MarketBreadcrumbsStyleInputs

/**
 * As a data object, this key has one instance with a stable equals and hashCode, so every use of
 * it is the same key.
 */
data object MarketPagingTabsStyleInputs

data object MarketStepperStyleInputs
