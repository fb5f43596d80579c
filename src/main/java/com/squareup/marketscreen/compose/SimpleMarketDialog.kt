/*
 * Renders a themed dialog as a composable: an optional status icon, a title, a body supplied by
 * the caller and a button group, stacked in a scrollable column with rounded corners.
 * MarketDialogStringBody turns a body string into a styled label and passes it to MarketDialog.
 * MarketDialog reads the dialog stylesheet from MarketContext and draws the parts in a fixed
 * order. MarketDialogIcon maps each icon state to an image, a content description and a tint.
 * BasicMarketDialog shows a sample dialog under the themes it passes in.
 */
package com.squareup.marketscreen.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.ui.market.components.MarketButtonGroup
import com.squareup.ui.market.components.MarketButtonGroupRole
import com.squareup.ui.market.components.MarketButtonGroupScope
import com.squareup.ui.market.components.MarketIcon
import com.squareup.ui.market.components.MarketLabel
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.defaultTheme
import com.squareup.ui.market.core.theme.stylesheet
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.toComposeColor
import com.squareup.ui.market.icons.MarketIcons
import com.squareup.ui.preview.data.preview.PreviewMarketThemes

/**
 * The bodyText lambda is called during composition inside the body slot and is styled with
 * bodyLabelStyle. No arrangement is passed, so the button row uses MarketDialog's default, fill.
 */
@Deprecated("Use MarketDialogBody instead")
@Composable fun MarketDialogStringBody(modifier: Modifier=Modifier, state: HeaderState=HeaderState.None, title: @Composable () -> String, bodyText: @Composable () -> String, buttons: MarketButtonGroupScope.() -> Unit) {
  val stylesheet = MarketContext.stylesheet<MarketDialogStylesheet>()

  MarketDialog(
    modifier = modifier,
    state = state,
    title = title,
    body = {
      MarketLabel(bodyText(), style = stylesheet.bodyLabelStyle)
    },
    buttons = buttons
  )
}

@Deprecated("Use MarketDialogBody instead")
@Composable fun MarketDialog(modifier: Modifier=Modifier, state: HeaderState=HeaderState.None, title: @Composable () -> String, body: @Composable () -> Unit, arrangement: MarketButtonGroup.RowArrangement=MarketButtonGroup.RowArrangement.fill, buttons: MarketButtonGroupScope.() -> Unit) {
  val stylesheet = MarketContext.stylesheet<MarketDialogStylesheet>()
  // Modifiers apply in order. Clip and background come after verticalScroll, so they shape the
  // scrolled content. Padding comes after background, so the fill reaches the rounded edge while
  // the children stay inset. spacedBy puts a gap between each pair of direct children. The
  // zero-size Spacer counts as a child, so the body and the buttons are separated by two gaps.
  Column(
    modifier = modifier
      .wrapContentSize()
      .verticalScroll(rememberScrollState())
      .clip(RoundedCornerShape(
        stylesheet.cornerRadius.toComposeDp()
      ))
      .background(stylesheet.backgroundColor.toComposeColor())
      .padding(stylesheet.dialogPadding.toComposeDp()),
    verticalArrangement = Arrangement.spacedBy(stylesheet.spacer.toComposeDp()),
    horizontalAlignment = Alignment.Start
  ) {


    // Optional header icon
    when (state) {
      // With None nothing is emitted, so the title becomes the first child and no gap appears
      // above it.
      HeaderState.None -> {} // intentionally blank
      is HeaderState.Icon -> MarketDialogIcon(state)
    }

    // Header Text
    MarketLabel(title(), modifier = Modifier.testTag(SIMPLE_MARKET_DIALOG_TITLE_TEST_TAG), style = stylesheet.titleLabelStyle)

    // Body... content for the body is plugged in via a lambda
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // Children that the body emits stack inside this nested Column, so the outer spacedBy gap is
      // not placed between them.
      body()
    }

    // Empty spacer between the body and the buttons
    Spacer(Modifier.size(0.dp))

    // Buttons
    MarketButtonGroup(
      modifier = Modifier.fillMaxWidth(),
      arrangement= arrangement,
      buttons = buttons
    )
  }
}

@Deprecated("Use MarketDialogBody instead")
@Composable private fun MarketDialogIcon(icon: HeaderState.Icon) {
  val stylesheet = MarketContext.stylesheet<MarketDialogStylesheet>()
  // These three `when` expressions have no else branch, so each covers every Icon case. A new icon
  // state must be added to all three.
  val imageVector = when (icon) {
    HeaderState.Icon.Success -> MarketIcons.checkmarkCircle
    HeaderState.Icon.Warning -> MarketIcons.exclamationTriangle
    HeaderState.Icon.Info -> MarketIcons.iCircle
  }
  val contentDescriptionId = when (icon) {
    HeaderState.Icon.Success -> R.string.market_dialog_description_icon_check_mark
    HeaderState.Icon.Warning -> R.string.market_dialog_description_icon_warning
    HeaderState.Icon.Info -> R.string.market_dialog_description_icon_info
  }
  val color = when (icon) {
    HeaderState.Icon.Success -> stylesheet.iconTints.success
    HeaderState.Icon.Warning -> stylesheet.iconTints.warning
    HeaderState.Icon.Info -> stylesheet.iconTints.info
  }
  // Width and height both come from iconSize, so the icon is always square.
  val iconModifier = Modifier
    .width(stylesheet.iconSize.toComposeDp())
    .height(stylesheet.iconSize.toComposeDp())
  // Only the normal state colour is set, so this tint is the one given for the icon.
  MarketIcon(
    icon = imageVector,
    contentDescription = stringResource(id = contentDescriptionId),
    modifier = iconModifier,
    iconTints = MarketStateColors(normal = color)
  )
}

/**
 * Tests find the title label by this tag, which MarketDialog sets on the title.
 */
const val SIMPLE_MARKET_DIALOG_TITLE_TEST_TAG = "SIMPLE_MARKET_DIALOG_TITLE_TEST_TAG"

/**
 * Wraps the sample in PreviewMarketThemes with the default theme and marketDialogMarketTheme. The
 * body looks up its own label style through MarketContext, as MarketDialogStringBody does.
 */
@Composable fun BasicMarketDialog() = PreviewMarketThemes(arrayOf(defaultTheme(), marketDialogMarketTheme)) {
  MarketDialog(
    title = { "Market Dialog Title"},
    body = {
      MarketLabel(
        text = "Bacon ipsum dolor amet salami capicola pancetta tri-tip picanha beef ribs sirloin shankle short ribs. Pork belly jowl short loin, chicken beef meatloaf pork chop filet mignon sausage",
        style = MarketContext.stylesheet<MarketDialogStylesheet>().bodyLabelStyle
      )
    },
    buttons = {
      must {
        // The primary button goes in the must block, and the secondary one goes in the optional
        // block below.
        Button(
          text = "Button 1",
          buttonGroupRole = MarketButtonGroupRole.primary,
          onTap = {}
        )
      }
      optional {
        Button(
          text = "Button 2",
          buttonGroupRole = MarketButtonGroupRole.secondary,
          onTap = {}
        )
      }
    }
  )
}
