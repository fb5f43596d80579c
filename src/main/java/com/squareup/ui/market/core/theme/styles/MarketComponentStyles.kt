package com.squareup.ui.market.core.theme.styles

import com.squareup.ui.market.core.components.properties.Badge
import com.squareup.ui.market.core.components.toasts.ToastType
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.FourDimenModel

// Component styles whose members code in this project reads.

/**
 * An accessory of one size (a square image, initials or an icon): its [size] and [cornerRadius], the
 * [backgroundColor] and [textStyle]/[textColor] of initials, and the [iconColor] and [iconSize] of an icon.
 */
data class MarketAccessoryStyle(
  val size: DimenModel,
  val cornerRadius: DimenModel,
  val backgroundColor: MarketColor,
  val textStyle: MarketTextStyle,
  val textColor: MarketColor,
  val iconColor: MarketColor,
  val iconSize: DimenModel,
)

/**
 * A row of buttons that share its width: the [spacing] between them, and each button's [padding],
 * [cornerRadius] and look by its role; a destructive button has a look of its own.
 */
data class MarketButtonGroupStyle(
  val spacing: DimenModel,
  val padding: DimenModel,
  val cornerRadius: DimenModel,
  val primaryButton: Button,
  val secondaryButton: Button,
  val destructiveButton: Button,
) {
  data class Button(val background: MarketStateColors, val label: MarketLabelStyle)
}

/**
 * A button: its [background] and [label] colours, the [padding] around its label and its
 * [cornerRadius].
 */
data class MarketButtonStyle(
  val background: MarketStateColors,
  val label: MarketLabelStyle,
  val padding: DimenModel,
  val cornerRadius: DimenModel,
)

/** A pill: a short [label] on a [background] with rounded corners, [padding] around the label. */
data class MarketPillStyle(
  val background: MarketColor,
  val label: MarketLabelStyle,
  val padding: FourDimenModel,
  val cornerRadius: DimenModel,
)

/** A screen header: the [stroke] colours of its icons and title, and the [typography] of its title. */
data class MarketHeaderStyle(
  val stroke: MarketStateColors,
  val typography: MarketTextStyle,
)

/** A row: the style of its elements (title, subtitle, description...), of its block and of the divider under it (none if null). */
data class MarketRowStyle(
  val rowElementsStyle: MarketRowElementsStyle,
  val rowBlockStyle: MarketRowBlockStyle,
  val dividerStyle: MarketDividerStyle?,
) {
  // Callers also call the elements style `elementsStyle`.
  val elementsStyle: MarketRowElementsStyle get() = rowElementsStyle

  fun copy(elementsStyle: MarketRowElementsStyle): MarketRowStyle = copy(rowElementsStyle = elementsStyle)
}

data class MarketRowElementsStyle(
  val subtitleColors: MarketStateColors,
  val descriptionColors: MarketStateColors,
)

/** The frame around a field, with the style of the error shown under it. */
data class MarketFieldContainerStyle(val errorStyle: ErrorStyle) {
  data class ErrorStyle(val labelStyle: MarketLabelStyle)
}

/**
 * A one-line text field: its typed text, the label shown while it is empty, and its border, whose
 * colour follows the field's state (focused, in error, disabled).
 */
data class MarketTextFieldStyle(
  val textStyle: MarketLabelStyle,
  val labelStyle: MarketLabelStyle,
  val borderColors: MarketStateColors,
  val borderWidth: DimenModel,
  val padding: DimenModel,
)

/** A select field looks like a text field, with a chevron at its end. */
typealias MarketSelectFieldStyle = MarketTextFieldStyle

/** A search field looks like a text field. */
typealias MarketSearchFieldStyle = MarketTextFieldStyle

/** A popover (a dropdown under its anchor): its [background] and the [padding] around its content. */
data class ModalsPopoverStyle(
  val background: MarketColor,
  val padding: DimenModel,
)

data class MarketComboboxStyle(
  val popoverStyle: ModalsPopoverStyle,
  val tagHorizontalSpacing: DimenModel,
  val searchFieldStyle: MarketSearchFieldStyle,
  val fieldContainerStyle: MarketFieldContainerStyle,
  val selectFieldStyle: MarketSelectFieldStyle,
)

/** A badge: a dot, or a pill around its text, drawn with a border over a corner of its content. */
data class MarketBadgeStyle(
  val withTextTopEndOffset: DimenModel,
  val noTextTopEndOffset: DimenModel,
  val borderWidth: DimenModel,
  val horizontalPadding: DimenModel,
  val noTextBadgeSize: DimenModel,
  val borderColor: MarketColor,
  val normalBackgroundColor: MarketColor,
  val highUrgencyBackgroundColor: MarketColor,
) {
  fun backgroundColorFor(urgency: Badge.Urgency): MarketColor = when (urgency) {
    Badge.Urgency.NORMAL -> normalBackgroundColor
    Badge.Urgency.HIGH -> highUrgencyBackgroundColor
  }
}

/** A toast of one [type]: its layout, colours, message and button styles. */
data class MarketToastStyle(
  val type: ToastType,
  val layout: Layout,
  val background: MarketColor,
  val dividerColor: MarketColor,
  val iconColor: MarketColor,
  val progressColor: MarketColor,
  val message: MarketLabelStyle,
  val buttons: MarketButtonStyle,
) {
  data class Layout(val progressIndicatorHeight: DimenModel)
}

/**
 * A row of paging tabs over a pager: each tab's [label], in its checked colours when the tab is selected, the
 * [tabPadding] around it, and the [indicatorColor] and [indicatorHeight] of the line under the selected tab.
 */
data class MarketPagingTabsStyle(
  val label: MarketLabelStyle,
  val tabPadding: DimenModel,
  val indicatorColor: MarketColor,
  val indicatorHeight: DimenModel,
)

data class MarketProgressMeterStyle(val barProgressMeterStyle: MarketBarProgressMeterStyle)

/**
 * A dialog's content: its [padding] and the [spacing] between its parts, the styles of its header
 * and body text, and the colour and size of the mark it shows while loading.
 */
data class MarketDialogContentStyle(
  val padding: DimenModel,
  val spacing: DimenModel,
  val headerStyle: MarketLabelStyle,
  val bodyStyle: MarketLabelStyle,
  val loadingColor: MarketColor,
  val loadingSize: DimenModel,
)
