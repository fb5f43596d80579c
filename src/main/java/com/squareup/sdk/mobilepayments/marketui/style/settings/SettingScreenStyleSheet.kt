/*
 * Builds the styles for the settings screens by deriving each one from the Market stylesheet taken
 * from the slicing context. Each public property bundles the paddings, text styles, row and banner
 * styles, colors and drawables for one screen part into a small data class. Almost every value
 * comes from the shared marketStylesheet's spacings, colors, text styles and component style
 * helpers, and only a few sizes are fixed dp values. The pairing sheet's images are chosen by the
 * context's resolved color mode, and one private style feeds into a public one.
 */
package com.squareup.sdk.mobilepayments.marketui.style.settings

import androidx.annotation.DrawableRes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.ui.market.components.bannerStyle
import com.squareup.ui.market.components.inlineSectionHeaderStyle
import com.squareup.ui.market.components.labelStyle
import com.squareup.ui.market.components.rowStyle
import com.squareup.ui.market.core.components.properties.Banner
import com.squareup.ui.market.core.components.properties.InlineSectionHeader
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.text.MarketLineBreak
import com.squareup.ui.market.core.text.MarketTextAlignment
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.market.core.theme.Stylesheet
import com.squareup.ui.market.core.theme.styles.MarketBannerStyle
import com.squareup.ui.market.core.theme.styles.MarketInlineSectionHeaderStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.core.theme.styles.MarketRowStyle
import com.squareup.ui.market.designtokens.core.ColorMode
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.FourDimenModel

/**
 * Exposes the four token sets through the Stylesheet interface. The slicingContext parameter is
 * not stored as a property, but the pairing-sheet lambda below captures it to read the color mode.
 */
internal class SettingScreenStyleSheet(
  override val colorTokens: MarketStyleDictionary.Colors,
  override val dimenTokens: MarketStyleDictionary.Dimensions,
  override val animationTokens: MarketStyleDictionary.Animations,
  override val typographyTokens: MarketStyleDictionary.Typographies,
  slicingContext: SlicingContext
) : Stylesheet<
  MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies
  > {
  // Every style below reads from this one stylesheet. It is declared above each property that uses
  // it, so it is already set whenever their initializers run.
  private val marketStylesheet = slicingContext.stylesheet(MarketStylesheet::class)

  data class HeaderStyles(
    val padding: FourDimenModel
  )

  data class SegmentStyles(
    val padding: FourDimenModel
  )

  data class DevicesRowStyles(
    val defaultRowStyle: MarketRowStyle,
    val rowWithoutDividerStyle: MarketRowStyle
  )

  // The two error row styles differ from the normal row styles only in their element colors, which
  // show the subtitle and description in the critical text color.
  data class DevicesListStyle(
    val deviceListPadding: FourDimenModel,
    val chevronColor: MarketColor,
    val errorRowStyle: MarketRowStyle,
    val errorRowWithoutDividerStyle: MarketRowStyle
  )

  data class NoHardwareConnectedStyle(
    val imageVerticalSpacing: DimenModel,
    val primaryTextStyle: MarketLabelStyle,
    val secondaryTextStyle: MarketLabelStyle,
    val primaryAndSecondaryTextSpacing: DimenModel,
    val horizontalPadding: DimenModel
  )

  data class NotLoggedInStyle(
    val primaryTextStyle: MarketLabelStyle,
    val verticalSpacing: DimenModel,
    val horizontalPadding: DimenModel
  )

  // The size is a fixed dp value rather than a theme spacing, so it does not follow spacing
  // changes in the Market theme.
  data class LargeIconStyle(
    val iconSize: Dp,
    val iconColor: MarketStateColors
  )

  data class DeviceDetailsStyle(
    val verticalSpacing: DimenModel,
    val statusBannerPadding: DimenModel,
    val infoBannerStyle: MarketBannerStyle,
    val warningBannerStyle: MarketBannerStyle,
    val errorBannerStyle: MarketBannerStyle,
    val successBannerStyle: MarketBannerStyle
  )

  data class PairReaderButtonStyle(
    val pairReaderButtonPadding: FourDimenModel
  )

  data class AboutScreenStyles(
    val aboutHeaderPadding: FourDimenModel,
    val aboutRowPadding: FourDimenModel,
    val aboutTitleStyle: MarketLabelStyle,
    val rowWithoutDividerStyle: MarketRowStyle,
    val defaultRowStyle: MarketRowStyle,
    val consentSubtextLinkStyle: MarketLabelStyle,
  )

  // The three drawable fields hold Android drawable resource ids, not images, and are resolved for
  // the current color mode when this style is built.
  data class DevicePairingSheetStyles(
    val inlineSectionHeaderStyle: MarketInlineSectionHeaderStyle,
    @DrawableRes val readerDrawable: Int,
    @DrawableRes val successDrawable: Int,
    @DrawableRes val failureDrawable: Int,
    val devicePairingSheetPadding: FourDimenModel,
    val cornersRoundness: DimenModel,
    val maxWidth: Dp,
    val pairingDescriptionStyle: MarketLabelStyle,
    val verticalSpacing: DimenModel,
  )

  data class ConsentDetailsSheetStyles(
    val consentBodyStyle: MarketLabelStyle
  )

  // Applies the same spacing200 value to all four sides.
  val headerStyles by lazyStyle { _, _, _, _ ->
    HeaderStyles(
      padding = FourDimenModel.of(marketStylesheet.spacings.spacing200)
    )
  }

  // Spacing is uneven, with spacing100 above, spacing300 below and spacing200 on both the start
  // and end sides.
  val segmentStyles by lazyStyle { _, _, _, _ ->
    SegmentStyles(
      padding = FourDimenModel.relative(
        start = marketStylesheet.spacings.spacing200,
        top = marketStylesheet.spacings.spacing100,
        end = marketStylesheet.spacings.spacing200,
        bottom = marketStylesheet.spacings.spacing300
      )
    )
  }

  val devicesRowStyles by lazyStyle { colors, _, _, _ ->
    DevicesRowStyles(
      defaultRowStyle = marketStylesheet.rowStyle(),
      rowWithoutDividerStyle = marketStylesheet.rowStyle(dividerStyle = null),
    )
  }

  // Only the left, right and bottom sides are named in the list padding, so nothing here sets a
  // top inset.
  val devicesListStyle by lazyStyle { colors, _, _, _ ->
    DevicesListStyle(
      deviceListPadding = FourDimenModel.absolute(
        left = marketStylesheet.spacings.spacing200,
        right = marketStylesheet.spacings.spacing200,
        bottom = marketStylesheet.spacings.spacing200,
      ),
      chevronColor = MarketColor(colors.coreTokens.coreFill20Color),
      errorRowStyle = marketStylesheet.rowStyle().let { defaultRowStyle ->
        defaultRowStyle.copy(
          elementsStyle = defaultRowStyle.elementsStyle.copy(
            subtitleColors = MarketStateColors(marketStylesheet.colors.criticalText),
            descriptionColors = MarketStateColors(marketStylesheet.colors.criticalText)
          )
        )
      },
      errorRowWithoutDividerStyle = marketStylesheet.rowStyle(dividerStyle = null).let { rowWithoutDividerStyle ->
        rowWithoutDividerStyle.copy(
          // Elements are taken from the default row style, not the divider-less one.
          elementsStyle = marketStylesheet.rowStyle().elementsStyle.copy(
            subtitleColors = MarketStateColors(marketStylesheet.colors.criticalText),
            descriptionColors = MarketStateColors(marketStylesheet.colors.criticalText),
          )
        )
      },
    )
  }

  // Both texts start from a Market text style and change only the listed fields through copy. The
  // primary text takes HEADING_20 centered in semiBold, and the secondary takes PARAGRAPH_30
  // centered with the HEADING line break. All other fields of the base style carry over.
  val noHardwareConnectedStyle by lazyStyle { _, _, _, _ ->
    NoHardwareConnectedStyle(
      imageVerticalSpacing = marketStylesheet.spacings.spacing400,
      primaryTextStyle = MarketLabelStyle(
        textStyle = marketStylesheet.textStyles.get(MarketLabelType.HEADING_20).textStyle.copy(
          textAlignment = MarketTextAlignment.Center,
          fontWeight = marketStylesheet.fontWeights.semiBold,
        ),
        colors = MarketStateColors(marketStylesheet.colors.text10)
      ),
      secondaryTextStyle = MarketLabelStyle(
        textStyle = marketStylesheet.textStyles.get(MarketLabelType.PARAGRAPH_30).textStyle.copy(
          textAlignment = MarketTextAlignment.Center,
          lineBreak = MarketLineBreak.HEADING,
        ),
        colors = MarketStateColors(marketStylesheet.colors.text10)
      ),
      primaryAndSecondaryTextSpacing = marketStylesheet.spacings.spacing100,
      horizontalPadding = marketStylesheet.spacings.spacing200
    )
  }

  // The primary text is built the same way as noHardwareConnectedStyle's primary text but is not
  // shared with it, so an edit to one does not reach the other.
  val notLoggedInStyle by lazyStyle { _, _, _, _ ->
    NotLoggedInStyle(
      primaryTextStyle = MarketLabelStyle(
        textStyle = marketStylesheet.textStyles.get(MarketLabelType.HEADING_20).textStyle.copy(
          textAlignment = MarketTextAlignment.Center,
          fontWeight = marketStylesheet.fontWeights.semiBold,
        ),
        colors = MarketStateColors(marketStylesheet.colors.text10)
      ),
      verticalSpacing = marketStylesheet.spacings.spacing400,
      horizontalPadding = marketStylesheet.spacings.spacing200
    )
  }

  val largeIconStyle by lazyStyle { _, _, _, _ ->
    LargeIconStyle(
      iconSize = 96.dp,
      iconColor = MarketStateColors(marketStylesheet.colors.fill10)
    )
  }
  // Each of the four banner styles comes from the same bannerStyle helper, one per Banner.Type. A
  // screen selects the field that matches the status it shows.
  val deviceDetailsStyle by lazyStyle { colors, _, _, _ ->
    DeviceDetailsStyle(
      verticalSpacing = marketStylesheet.spacings.spacing200,
      statusBannerPadding = marketStylesheet.spacings.spacing100,
      infoBannerStyle = marketStylesheet.bannerStyle(type = Banner.Type.Info),
      warningBannerStyle = marketStylesheet.bannerStyle(type = Banner.Type.Warning),
      errorBannerStyle = marketStylesheet.bannerStyle(type = Banner.Type.Error),
      successBannerStyle = marketStylesheet.bannerStyle(type = Banner.Type.Success)
    )
  }

  // Only the vertical padding is named, and it uses spacing400.
  val pairReaderButtonStyle by lazyStyle { colors, _, _, _ ->
    PairReaderButtonStyle(
      pairReaderButtonPadding = FourDimenModel.of(
        vertical = marketStylesheet.spacings.spacing400
      )
    )
  }

  // The header has no top padding set, while each row is padded by spacing200 on all sides. The
  // consent link keeps the SEMIBOLD_20 label style but replaces its colors with emphasisFill.
  val aboutScreenStyles by lazyStyle { _, _, _, _ ->
    AboutScreenStyles(
      aboutHeaderPadding = FourDimenModel.absolute(
        left = marketStylesheet.spacings.spacing200,
        right = marketStylesheet.spacings.spacing200,
        bottom = marketStylesheet.spacings.spacing100),
      aboutRowPadding = FourDimenModel.of(marketStylesheet.spacings.spacing200),
      aboutTitleStyle = marketStylesheet.labelStyle(MarketLabelType.HEADING_20),
      rowWithoutDividerStyle = marketStylesheet.rowStyle(dividerStyle = null),
      defaultRowStyle = marketStylesheet.rowStyle(),
      consentSubtextLinkStyle = marketStylesheet.labelStyle(MarketLabelType.SEMIBOLD_20)
        .copy(colors = MarketStateColors(marketStylesheet.colors.emphasisFill))
    )
  }

  // Kept private because it is only used as the header style inside devicePairingSheetStyles,
  // which is declared after it.
  private val devicePairingScreenInlineHeaderStyle by lazyStyle { _, _, _, _ ->
    marketStylesheet.inlineSectionHeaderStyle(false, InlineSectionHeader.Variant.HEADING_30)
  }

  // The color mode is read from slicingContext when this lambda runs, and each of the three
  // drawables is picked separately from that same value. The sheet padding passes spacing200 and
  // then spacing300 to FourDimenModel.of. Its width is capped at a fixed 464.dp, and the
  // description uses the PARAGRAPH_30 text style with text10 color.
  val devicePairingSheetStyles by lazyStyle { _, _, _, _ ->
    DevicePairingSheetStyles(
      inlineSectionHeaderStyle = devicePairingScreenInlineHeaderStyle,
      readerDrawable = when (slicingContext.resolvedTraits.colorMode) {
        // Each of these when expressions is used as a value and has no else branch, so LIGHT and
        // DARK must cover every ColorMode. If a new mode were added, all three expressions would
        // stop compiling until a branch is added for it.
        ColorMode.LIGHT -> R.drawable.mpsdk_pair_reader_light
        ColorMode.DARK -> R.drawable.mpsdk_pair_reader_dark
      },
      successDrawable = when (slicingContext.resolvedTraits.colorMode) {
        ColorMode.LIGHT -> R.drawable.mpsdk_pairing_success_light
        ColorMode.DARK -> R.drawable.mpsdk_pairing_success_dark
      },
      failureDrawable = when (slicingContext.resolvedTraits.colorMode) {
        ColorMode.LIGHT -> R.drawable.mpsdk_pairing_failure_light
        ColorMode.DARK -> R.drawable.mpsdk_pairing_failure_dark
      },
      devicePairingSheetPadding = FourDimenModel.of(
        marketStylesheet.spacings.spacing200,
        marketStylesheet.spacings.spacing300,
      ),
      cornersRoundness = marketStylesheet.spacings.spacing150,
      maxWidth = 464.dp,
      pairingDescriptionStyle = MarketLabelStyle(
        textStyle = marketStylesheet.textStyles.get(MarketLabelType.PARAGRAPH_30).textStyle,
        colors = MarketStateColors(marketStylesheet.colors.text10)
      ),
      verticalSpacing = marketStylesheet.spacings.spacing200,
    )
  }

  // Uses the plain PARAGRAPH_30 label style from the Market stylesheet without any changes.
  val consentDetailsSheetStyles by lazyStyle { _, _, _, _ ->
    ConsentDetailsSheetStyles(
      consentBodyStyle = marketStylesheet.labelStyle(MarketLabelType.PARAGRAPH_30)
    )
  }
}
