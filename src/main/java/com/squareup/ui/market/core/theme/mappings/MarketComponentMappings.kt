/*
 * Turns the stylesheet's colours, spacings, corner radii, typographies and text styles into one
 * style object per component. Each function reads only the MarketStylesheet it is given, as
 * parameter or receiver, and its inputs. Each builds a new style on every call, and none keeps
 * what it builds. The combobox, search field, select field, progress meter and toast styles are
 * built on other styles that the stylesheet or other mappings give, so those must be buildable
 * first.
 */
package com.squareup.ui.market.core.theme.mappings

import com.squareup.ui.market.core.components.properties.Accessory
import com.squareup.ui.market.core.components.properties.Accordion
import com.squareup.ui.market.core.components.properties.Avatar
import com.squareup.ui.market.core.components.properties.AvatarButton
import com.squareup.ui.market.core.components.properties.Banner
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.components.properties.CardForm
import com.squareup.ui.market.core.components.properties.ChoiceButton
import com.squareup.ui.market.core.components.properties.FilterButton
import com.squareup.ui.market.core.components.properties.IconButton
import com.squareup.ui.market.core.components.properties.IconChoiceButton
import com.squareup.ui.market.core.components.properties.InlineSectionHeader
import com.squareup.ui.market.core.components.properties.InlineStatus
import com.squareup.ui.market.core.components.properties.Numpad
import com.squareup.ui.market.core.components.properties.QrCode
import com.squareup.ui.market.core.components.properties.QuantityInputField
import com.squareup.ui.market.core.components.properties.ScreenContent
import com.squareup.ui.market.core.components.properties.SegmentedControl
import com.squareup.ui.market.core.components.toasts.ToastType
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.theme.ButtonStyleInputs
import com.squareup.ui.market.core.theme.CalculatorStyleInputs
import com.squareup.ui.market.core.theme.CarouselStyleInputs
import com.squareup.ui.market.core.theme.CoachmarkStyleInputs
import com.squareup.ui.market.core.theme.DividerStyleInputs
import com.squareup.ui.market.core.theme.IconButtonStyleInputs
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.ProgressMeterInputs
import com.squareup.ui.market.core.theme.RadialProgressMeterInputs
import com.squareup.ui.market.core.theme.RowStyleInputs
import com.squareup.ui.market.core.theme.SearchFieldStyleInputs
import com.squareup.ui.market.core.theme.SkeletonLoaderInputs
import com.squareup.ui.market.core.theme.TextLinkStyleInputs
import com.squareup.ui.market.core.theme.styles.*
import com.squareup.ui.market.core.theme.styles.dataviz.GraphStyleInputs
import com.squareup.ui.market.core.theme.styles.dataviz.MarketGraphContainerStyle
import com.squareup.ui.model.resources.FourDimenModel

// Component styles from the stylesheet's tokens and foundations. A style no code here reads a
// member of has none yet, so its mapping only creates it.

fun mapBladeStyle(stylesheet: MarketStylesheet): ModalsBladeStyle = ModalsBladeStyle()

/**
 * The dialog frame gets its own style here; its padding and text come from mapDialogContentStyle.
 */
fun mapDialogStyle(stylesheet: MarketStylesheet): MarketModalDialogStyle = MarketModalDialogStyle()

/**
 * Header and body share text10 and differ only in typography; the spinner is spacing300, the same
 * as the outer padding.
 */
fun mapDialogContentStyle(stylesheet: MarketStylesheet): MarketDialogContentStyle = with(stylesheet) {
  MarketDialogContentStyle(
    padding = spacings.spacing300,
    spacing = spacings.spacing200,
    headerStyle = MarketLabelStyle(typographies.heading20, MarketStateColors(normal = colors.text10)),
    bodyStyle = MarketLabelStyle(typographies.paragraph30, MarketStateColors(normal = colors.text10)),
    loadingColor = colors.emphasisFill,
    loadingSize = spacings.spacing300,
  )
}

fun mapDialogContentScaffoldStyle(stylesheet: MarketStylesheet): MarketDialogContentScaffoldStyle = MarketDialogContentScaffoldStyle()

/**
 * Narrow and wide viewports each get a sheet style of their own through separate mappings.
 */
fun mapNarrowViewportSheetStyle(stylesheet: MarketStylesheet): ModalSheetStyle = ModalSheetStyle()

fun mapWideViewportSheetStyle(stylesheet: MarketStylesheet): ModalSheetStyle = ModalSheetStyle()

fun mapPartialModalStyle(stylesheet: MarketStylesheet, input: PartialModalInput): MarketModalStyle = MarketModalStyle()

fun mapFullModalStyle(stylesheet: MarketStylesheet): MarketModalStyle = MarketModalStyle()

/**
 * These are the two members WidthAwareContainerDropdown reads: surface5 behind the list, and
 * spacing100 passed to its content as padding.
 */
fun mapWideViewportPopoverStyle(stylesheet: MarketStylesheet): ModalsPopoverStyle =
  ModalsPopoverStyle(background = stylesheet.colors.surface5, padding = stylesheet.spacings.spacing100)

/**
 * The size picks three things at once, box side, icon side and typography, each one step apart:
 * MEDIUM gives a spacing500 box, a spacing300 icon and semibold20 text. The when covers every
 * size, so a new size won't compile without a row here.
 */
fun mapAccessoryStyle(stylesheet: MarketStylesheet, size: Accessory.Size): MarketAccessoryStyle = with(stylesheet) {
  val (side, iconSide, textStyle) = when (size) {
    Accessory.Size.SMALL -> Triple(spacings.spacing300, spacings.spacing200, typographies.semibold10)
    Accessory.Size.MEDIUM -> Triple(spacings.spacing500, spacings.spacing300, typographies.semibold20)
    Accessory.Size.LARGE -> Triple(spacings.spacing800, spacings.spacing400, typographies.semibold30)
  }
  // Every size shares radius100 corners, a fill30 background and text10 for both text and icon.
  MarketAccessoryStyle(
    size = side,
    cornerRadius = borderRadii.radius100,
    backgroundColor = colors.fill30,
    textStyle = textStyle,
    textColor = colors.text10,
    iconColor = colors.text10,
    iconSize = iconSide,
  )
}

/**
 * Takes size and variant separately, the same pair AvatarStyleInputs holds.
 */
fun mapAvatarStyle(stylesheet: MarketStylesheet, size: Avatar.Size, variant: Avatar.Variant): MarketAvatarStyle = MarketAvatarStyle()

fun MarketStylesheet.mapAvatarButtonStyle(size: AvatarButton.Size): MarketAvatarButtonStyle = MarketAvatarButtonStyle()

fun MarketStylesheet.mapAccordionStyle(size: Accordion.Size): MarketAccordionStyle = MarketAccordionStyle()

fun MarketStylesheet.mapContentExpanderStyle(): MarketContentExpanderStyle = MarketContentExpanderStyle()

fun MarketStylesheet.mapActionCard(): MarketActionCardStyle = MarketActionCardStyle()

fun MarketStylesheet.mapBannerStyle(type: Banner.Type): MarketBannerStyle = MarketBannerStyle()

fun MarketStylesheet.mapBarProgressMeterStyle(): MarketBarProgressMeterStyle = MarketBarProgressMeterStyle()

fun MarketStylesheet.mapBreadcrumbsStyle(inputs: MarketBreadcrumbsStyleInputs): MarketBreadcrumbsStyle = MarketBreadcrumbsStyle()

/**
 * The three buttons differ only in their normal fill and label colour: emphasis, fill30 or
 * critical. All of them go to fill40 and text30 when disabled, and all use semibold30.
 */
fun MarketStylesheet.mapButtonGroupStyle(): MarketButtonGroupStyle = MarketButtonGroupStyle(
  spacing = spacings.spacing100,
  padding = spacings.spacing150,
  cornerRadius = borderRadii.radius100,
  primaryButton = MarketButtonGroupStyle.Button(
    background = MarketStateColors(normal = colors.emphasisFill, disabled = colors.fill40),
    label = MarketLabelStyle(typographies.semibold30, MarketStateColors(normal = colors.textInverse, disabled = colors.text30)),
  ),
  secondaryButton = MarketButtonGroupStyle.Button(
    background = MarketStateColors(normal = colors.fill30, disabled = colors.fill40),
    label = MarketLabelStyle(typographies.semibold30, MarketStateColors(normal = colors.text10, disabled = colors.text30)),
  ),
  destructiveButton = MarketButtonGroupStyle.Button(
    background = MarketStateColors(normal = colors.criticalFill, disabled = colors.fill40),
    label = MarketLabelStyle(typographies.semibold30, MarketStateColors(normal = colors.textInverse, disabled = colors.text30)),
  ),
)

/**
 * Rank picks the colours and the variant only tints them. A PRIMARY destructive button fills with
 * criticalFill; the other ranks keep their fill and switch the label to criticalText.
 */
fun MarketStylesheet.mapButtonStyle(inputs: ButtonStyleInputs): MarketButtonStyle = with(inputs) {
  val destructive = variant == Button.Variant.DESTRUCTIVE
  val (fill, text) = when (rank) {
    // Primary buttons always label in textInverse, on either fill.
    Button.Rank.PRIMARY -> (if (destructive) colors.criticalFill else colors.emphasisFill) to colors.textInverse
    Button.Rank.SECONDARY -> colors.fill40 to (if (destructive) colors.criticalText else colors.text10)
    Button.Rank.TERTIARY -> colors.surface5 to (if (destructive) colors.criticalText else colors.emphasisText)
  }
  // Size picks typography and padding, one step apart: SMALL is semibold10 with spacing100, and
  // LARGE is semibold30 with spacing200.
  val (typography, padding) = when (size) {
    Button.Size.SMALL -> typographies.semibold10 to spacings.spacing100
    Button.Size.MEDIUM -> typographies.semibold20 to spacings.spacing150
    Button.Size.LARGE -> typographies.semibold30 to spacings.spacing200
  }
  // Worked case: SECONDARY, DESTRUCTIVE, LARGE gives a fill40 background, a criticalText
  // semibold30 label and spacing200 padding, with the radius100 corners every button here has.
  MarketButtonStyle(
    background = MarketStateColors(fill),
    label = MarketLabelStyle(typography, MarketStateColors(text)),
    padding = padding,
    cornerRadius = borderRadii.radius100,
  )
}

fun MarketStylesheet.mapCardFormStyle(layout: CardForm.Layout): MarketCardFormStyle = MarketCardFormStyle()

fun MarketStylesheet.mapCarouselStyle(inputs: CarouselStyleInputs): MarketCarouselStyle = MarketCarouselStyle()

fun MarketStylesheet.mapCheckboxStyle(): MarketCheckboxStyle = MarketCheckboxStyle()

fun MarketStylesheet.mapChoiceButtonStyle(size: ChoiceButton.Size): MarketChoiceButtonStyle = MarketChoiceButtonStyle()

fun MarketStylesheet.mapCoachmarkStyle(inputs: CoachmarkStyleInputs): MarketCoachmarkStyle = MarketCoachmarkStyle()

fun MarketStylesheet.mapCoachmarkDialogStyle(inputs: CoachmarkStyleInputs): MarketAnchoredDialogStyle = MarketAnchoredDialogStyle()

fun MarketStylesheet.mapColorPickerStyle(): MarketColorPickerStyle = MarketColorPickerStyle()

fun MarketStylesheet.mapColorPickerSwatchGridStyle(): MarketColorPickerSwatchGridStyle = MarketColorPickerSwatchGridStyle()

fun MarketStylesheet.mapColorPickerSpectrumStyle(): MarketColorPickerSpectrumStyle = MarketColorPickerSpectrumStyle()

fun MarketStylesheet.mapColorPickerInputFieldStyle(): MarketColorPickerInputFieldStyle = MarketColorPickerInputFieldStyle()

/**
 * Built from other styles rather than raw tokens: the wide popover, the search field under its one
 * key, the field container and the select field. Each of those must be buildable before this one,
 * and any change to them shows here.
 */
fun MarketStylesheet.mapComboboxStyle(): MarketComboboxStyle = MarketComboboxStyle(
  popoverStyle = wideViewportPopoverStyle,
  tagHorizontalSpacing = spacings.spacing100,
  searchFieldStyle = searchFieldStyle[SearchFieldStyleInputs],
  fieldContainerStyle = fieldContainerStyle,
  selectFieldStyle = fieldStyles.selectFieldStyle,
)

fun MarketStylesheet.mapContentCard(): MarketContentCardStyle = MarketContentCardStyle()

fun MarketStylesheet.mapDatePickerStyle(): MarketDatePickerStyle = MarketDatePickerStyle()

fun MarketStylesheet.mapDateSelectFieldStyle(): MarketDateSelectFieldStyle = MarketDateSelectFieldStyle()

fun MarketStylesheet.mapDividerStyle(inputs: DividerStyleInputs): MarketDividerStyle = MarketDividerStyle()

fun mapDragHandleStyle(stylesheet: MarketStylesheet): MarketDragHandleStyle = MarketDragHandleStyle()

fun mapElevatorStyle(stylesheet: MarketStylesheet): MarketElevatorStyle = MarketElevatorStyle()

fun mapEmptyStateStyle(stylesheet: MarketStylesheet): MarketEmptyStateStyle = MarketEmptyStateStyle()

/**
 * A select field takes the text field style built by mapTextFieldStyle, a fresh one on each call.
 */
fun mapSelectFieldStyle(stylesheet: MarketStylesheet): MarketSelectFieldStyle = mapTextFieldStyle(stylesheet)

fun mapTextFieldStyle(stylesheet: MarketStylesheet): MarketTextFieldStyle = with(stylesheet) {
  // Focus turns the normal border to emphasisFill, while an error border stays criticalFill
  // whether focused or not. The text comes from the PARAGRAPH_30 text style, and the label is
  // paragraph30 in text20.
  MarketTextFieldStyle(
    textStyle = textStyles[MarketLabelType.PARAGRAPH_30],
    labelStyle = MarketLabelStyle(typographies.paragraph30, MarketStateColors(colors.text20)),
    borderColors = MarketStateColors(
      normal = colors.divider20,
      disabled = colors.divider10,
      focused = colors.emphasisFill,
      errorNormal = colors.criticalFill,
      errorFocused = colors.criticalFill,
    ),
    borderWidth = spacings.spacing25,
    padding = spacings.spacing200,
  )
}

fun mapTextAreaStyle(stylesheet: MarketStylesheet): MarketTextAreaStyle = MarketTextAreaStyle()

fun mapQuantityInputStyle(stylesheet: MarketStylesheet, variant: QuantityInputField.Variant): MarketQuantityInputStyle = MarketQuantityInputStyle()

/**
 * The three filter button mappings all take the same FilterButton size.
 */
fun mapFilterButtonStyle(stylesheet: MarketStylesheet, size: FilterButton.Size): MarketFilterButtonStyle = MarketFilterButtonStyle()

fun mapAdditionalFiltersButtonStyle(stylesheet: MarketStylesheet, size: FilterButton.Size): MarketAdditionalFiltersButtonStyle = MarketAdditionalFiltersButtonStyle()

fun mapIconOnlyFilterButtonStyle(stylesheet: MarketStylesheet, size: FilterButton.Size): MarketIconOnlyFilterButtonStyle = MarketIconOnlyFilterButtonStyle()

fun mapGiftCardFormStyle(stylesheet: MarketStylesheet): MarketGiftCardFormStyle = MarketGiftCardFormStyle()

fun mapGraphContainerStyle(stylesheet: MarketStylesheet, inputs: GraphStyleInputs): MarketGraphContainerStyle = MarketGraphContainerStyle()

fun mapHeaderContainerStyle(stylesheet: MarketStylesheet, contentWidth: ScreenContent.ContentWidth): MarketHeaderContainerStyle = MarketHeaderContainerStyle()

/**
 * The title uses heading20, and the stroke colours carry text10.
 */
fun mapHeaderStyle(stylesheet: MarketStylesheet): MarketHeaderStyle = MarketHeaderStyle(
  stroke = MarketStateColors(stylesheet.colors.text10),
  typography = stylesheet.typographies.heading20,
)

fun mapIconButtonStyle(stylesheet: MarketStylesheet, inputs: IconButtonStyleInputs): MarketIconButtonStyle = MarketIconButtonStyle()

fun mapIconChoiceButtonStyle(stylesheet: MarketStylesheet, size: IconChoiceButton.Size): MarketIconChoiceButtonStyle = MarketIconChoiceButtonStyle()

fun mapInlineSectionHeaderStyle(stylesheet: MarketStylesheet, inputs: InlineSectionHeaderInputs): MarketInlineSectionHeaderStyle = MarketInlineSectionHeaderStyle()

fun mapInlineStatusStyle(stylesheet: MarketStylesheet, variant: InlineStatus.Variant): MarketInlineStatusStyle = MarketInlineStatusStyle()

/**
 * Pair compares by value, so layout and size together form the key, one of four combinations.
 */
fun mapNumpadStyle(stylesheet: MarketStylesheet, layoutAndSize: Pair<Numpad.Layout, Numpad.Size>): MarketNumpadStyle = MarketNumpadStyle()

/**
 * The checked tab's label takes text10, the same colour as the indicator, and the other tabs take
 * text20; the indicator is spacing50 tall and each tab is padded by spacing200.
 */
fun mapPagingTabsStyle(stylesheet: MarketStylesheet, inputs: MarketPagingTabsStyleInputs): MarketPagingTabsStyle = with(stylesheet) {
  MarketPagingTabsStyle(
    label = MarketLabelStyle(typographies.semibold30, MarketStateColors(normal = colors.text20, checked = colors.text10)),
    tabPadding = spacings.spacing200,
    indicatorColor = colors.text10,
    indicatorHeight = spacings.spacing50,
  )
}

/**
 * Returns the stylesheet's text field style itself, so every search field input gets that one
 * object.
 */
fun mapSearchFieldStyle(stylesheet: MarketStylesheet, inputs: SearchFieldStyleInputs): MarketSearchFieldStyle =
  stylesheet.fieldStyles.textFieldStyle

/**
 * Subtle buttons return the icon button style type, keyed by IconButton variant.
 */
fun mapSubtleButtonStyle(stylesheet: MarketStylesheet, variant: IconButton.Variant): MarketIconButtonStyle = MarketIconButtonStyle()

fun mapTabBarStyle(stylesheet: MarketStylesheet): MarketTabBarStyle = MarketTabBarStyle()

/**
 * A badge with text has a spacing100 top-end offset and an empty dot a spacing50 one; the dot is
 * spacing100 across. The high-urgency fill is criticalFill and the normal one emphasisFill, both
 * ringed in surface5 at spacing25.
 */
fun mapBadgeStyle(stylesheet: MarketStylesheet): MarketBadgeStyle = with(stylesheet) {
  MarketBadgeStyle(
    withTextTopEndOffset = spacings.spacing100,
    noTextTopEndOffset = spacings.spacing50,
    borderWidth = spacings.spacing25,
    horizontalPadding = spacings.spacing50,
    noTextBadgeSize = spacings.spacing100,
    borderColor = colors.surface5,
    normalBackgroundColor = colors.emphasisFill,
    highUrgencyBackgroundColor = colors.criticalFill,
  )
}

fun mapTooltipStyle(stylesheet: MarketStylesheet): MarketTooltipStyle = MarketTooltipStyle()

fun mapTooltipIconButtonStyle(stylesheet: MarketStylesheet): MarketTooltipIconButtonStyle = MarketTooltipIconButtonStyle()

fun mapTooltipTextButtonStyle(stylesheet: MarketStylesheet): MarketTooltipTextButtonStyle = MarketTooltipTextButtonStyle()

/**
 * Tooltip dialogs and coachmark dialogs share the anchored dialog style type.
 */
fun mapTooltipDialogStyle(stylesheet: MarketStylesheet): MarketAnchoredDialogStyle = MarketAnchoredDialogStyle()

fun MarketStylesheet.mapPageIndicatorStyle(): MarketPageIndicatorStyle = MarketPageIndicatorStyle()

/**
 * Padding is spacing150 horizontal and spacing50 vertical, and radiusCircle rounds the corners.
 */
fun MarketStylesheet.mapPillStyle(inputs: PillStyleInputs): MarketPillStyle = MarketPillStyle(
  background = colors.fill40,
  label = MarketLabelStyle(typographies.semibold20, MarketStateColors(colors.text10)),
  padding = FourDimenModel.of(horizontal = spacings.spacing150, vertical = spacings.spacing50),
  cornerRadius = borderRadii.radiusCircle,
)

/**
 * The bar style comes from calling mapBarProgressMeterStyle here, a new one on each call.
 */
fun MarketStylesheet.mapProgressMeterStyle(inputs: ProgressMeterInputs): MarketProgressMeterStyle = MarketProgressMeterStyle(barProgressMeterStyle = mapBarProgressMeterStyle())

fun MarketStylesheet.mapQrCodeStyle(type: QrCode.Type): MarketQrCodeStyle = MarketQrCodeStyle()

fun MarketStylesheet.mapRadialProgressMeterStyle(inputs: RadialProgressMeterInputs): MarketRadialProgressMeterStyle = MarketRadialProgressMeterStyle()

fun MarketStylesheet.mapRadioStyle(): MarketRadioStyle = MarketRadioStyle()

fun MarketStylesheet.mapRichTextAreaToolbarStyle(): MarketRichTextAreaToolbarStyle = MarketRichTextAreaToolbarStyle()

fun MarketStylesheet.mapRowBlockStyle(inputs: RowStyleInputs): MarketRowBlockStyle = MarketRowBlockStyle()

/**
 * Subtitles take text20 and descriptions take text30.
 */
fun MarketStylesheet.mapRowElementsStyle(inputs: RowStyleInputs): MarketRowElementsStyle = MarketRowElementsStyle(
  subtitleColors = MarketStateColors(colors.text20),
  descriptionColors = MarketStateColors(colors.text30),
)

fun MarketStylesheet.mapSegmentedControlStyle(size: SegmentedControl.Size): MarketSegmentedControlStyle = MarketSegmentedControlStyle()

fun MarketStylesheet.mapSkeletonLoaderStyle(inputs: SkeletonLoaderInputs): MarketSkeletonLoaderStyle = MarketSkeletonLoaderStyle()

fun MarketStylesheet.mapStickySectionHeaderStyle(): MarketStickySectionHeaderStyle = MarketStickySectionHeaderStyle()

fun MarketStylesheet.mapTableStyle(): MarketTableStyle = MarketTableStyle()

fun MarketStylesheet.mapScrollingTableStyle(): MarketScrollingTableStyle = MarketScrollingTableStyle()

fun MarketStylesheet.mapTableHeaderCellStyle(): MarketTableHeaderCellStyle = MarketTableHeaderCellStyle()

fun MarketStylesheet.mapTableTextCellStyle(): MarketTableTextCellStyle = MarketTableTextCellStyle()

fun MarketStylesheet.mapTableSelectCellStyle(): MarketTableSelectCellStyle = MarketTableSelectCellStyle()

fun MarketStylesheet.mapTableInputCellStyle(): MarketTableInputCellStyle = MarketTableInputCellStyle()

fun MarketStylesheet.mapTableCustomCellStyle(): MarketTableCustomCellStyle = MarketTableCustomCellStyle()

fun MarketStylesheet.mapTagStyle(): MarketTagStyle = MarketTagStyle()

fun MarketStylesheet.mapFieldAccessoriesStyle(): MarketFieldAccessoriesStyle = MarketFieldAccessoriesStyle()

/**
 * Error labels use paragraph20 in criticalText.
 */
fun MarketStylesheet.mapFieldContainerStyle(): MarketFieldContainerStyle = MarketFieldContainerStyle(
  errorStyle = MarketFieldContainerStyle.ErrorStyle(
    labelStyle = MarketLabelStyle(typographies.paragraph20, MarketStateColors(colors.criticalText)),
  ),
)

fun MarketStylesheet.mapRichTextAreaStyle(): MarketRichTextAreaStyle = MarketRichTextAreaStyle()

fun MarketStylesheet.mapScreenContentStyle(contentWidth: ScreenContent.ContentWidth): MarketScreenContentStyle = MarketScreenContentStyle()

fun MarketStylesheet.mapSwipeActionsStyle(): MarketSwipeActionsStyle = MarketSwipeActionsStyle()

fun mapCalculatorStyles(stylesheet: MarketStylesheet, inputs: CalculatorStyleInputs): MarketCalculatorStyle = MarketCalculatorStyle()

fun mapHardwareSliderStyle(stylesheet: MarketStylesheet): MarketHardwareSliderStyle = MarketHardwareSliderStyle()

fun mapPullRefreshIndicatorStyle(stylesheet: MarketStylesheet): MarketPullRefreshIndicatorStyle = MarketPullRefreshIndicatorStyle()

fun mapReorderableColumnStyle(stylesheet: MarketStylesheet): MarketReorderableColumnStyle = MarketReorderableColumnStyle()

fun mapSliderStyle(stylesheet: MarketStylesheet): MarketSliderStyle = MarketSliderStyle()

fun mapStepperStyle(stylesheet: MarketStylesheet, inputs: MarketStepperStyleInputs): MarketStepperStyle = MarketStepperStyle()

fun mapTextLinkGroupStyle(stylesheet: MarketStylesheet, inputs: TextLinkStyleInputs): MarketTextLinkGroupStyle = MarketTextLinkGroupStyle()

fun mapTextLinkStyle(stylesheet: MarketStylesheet, inputs: TextLinkStyleInputs): MarketTextLinkStyle = MarketTextLinkStyle()

fun mapTimePickerStyle(stylesheet: MarketStylesheet): MarketTimePickerStyle = MarketTimePickerStyle()

fun mapToastServiceStyle(stylesheet: MarketStylesheet): MarketToastServiceStyle = MarketToastServiceStyle()

fun mapToastStyle(stylesheet: MarketStylesheet, type: ToastType): MarketToastStyle = with(stylesheet) {
  // All types share everything but the icon colour and the type field: a surfaceInverse
  // background, a textInverse paragraph30 message, and emphasisFill progress at spacing50 high.
  // Buttons use the small tertiary style under a key equal to ButtonStyleInputs(SMALL, TERTIARY,
  // NORMAL).
  MarketToastStyle(
    type = type,
    layout = MarketToastStyle.Layout(progressIndicatorHeight = spacings.spacing50),
    background = colors.surfaceInverse,
    dividerColor = colors.divider20,
    iconColor = when (type) {
      // The when covers every ToastType, so a new type won't compile without its colour; only
      // INSIGHT reaches into the extended palette.
      ToastType.ERROR -> colors.criticalFill
      ToastType.WARNING -> colors.warningFill
      ToastType.SUCCESS -> colors.successFill
      ToastType.INFO -> colors.emphasisFill
      ToastType.INSIGHT -> colors.extended.purpleFill
    },
    progressColor = colors.emphasisFill,
    message = MarketLabelStyle(typographies.paragraph30, MarketStateColors(colors.textInverse)),
    buttons = buttonStyles[ButtonStyleInputs(Button.Size.SMALL, Button.Rank.TERTIARY)],
  )
}

fun mapToggle(stylesheet: MarketStylesheet): MarketToggleStyle = MarketToggleStyle()

fun mapTriStateCheckboxStyle(stylesheet: MarketStylesheet): MarketTriStateCheckboxStyle = MarketTriStateCheckboxStyle()

/**
 * Compared by value: each divider and variant pair is one key, which makes two keys with the
 * single variant there is.
 */
data class InlineSectionHeaderInputs(val hasDivider: Boolean, val variant: InlineSectionHeader.Variant)

// Keys of keyed styles whose inputs no caller here sets.

data object PartialModalInput

/**
 * It has one value, so every pill shares one key, and mapPillStyle never reads it.
 */
data object PillStyleInputs
