/*
 * Turns the stylesheet's raw token groups (color, dimension, animation and typography tokens) into
 * the typed foundation objects the stylesheet exposes. Each raw value is wrapped in a Market type
 * such as MarketColor, FixedDimen, MarketFontFamily or MarketFontWeight. Each function takes the
 * stylesheet and returns one foundation group, and none of them keeps state between calls. Most
 * read only token groups, but mapTypographies reads the stylesheet's font families and weights,
 * and mapTextStyles reads its typographies and colors, so those must be available on the
 * stylesheet before these two run. mapTextStyles then picks one typography step per label type and
 * pairs it with a normal and a disabled text color.
 */
package com.squareup.ui.market.core.theme.mappings

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.squareup.ui.market.core.animation.CubicBezierPoints
import com.squareup.ui.market.core.graphics.MarketColor
import com.squareup.ui.market.core.graphics.MarketStateColors
import com.squareup.ui.market.core.text.MarketLineHeight
import com.squareup.ui.market.core.text.font.MarketFontFamily
import com.squareup.ui.market.core.text.font.MarketFontSize
import com.squareup.ui.market.core.text.font.MarketFontWeight
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelType
import com.squareup.ui.market.core.theme.styles.MarketTextStyle
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import com.squareup.ui.model.resources.FixedDimen
import com.squareup.ui.model.resources.mdp
import com.squareup.ui.model.resources.msp

// The stylesheet's foundations, built from its token groups.

fun mapColors(stylesheet: MarketStylesheet): MarketStylesheet.Colors = with(stylesheet.colorTokens.coreTokens) {
  // Each of the fourteen extended hues is read by position from the extended tokens, index 0 for
  // green up to 13 for brown. The tokens must keep that order and hold at least fourteen entries,
  // since indexing past the end throws. Each entry supplies a fill, a text color and four tints,
  // 10 through 40. The core text, fill, divider and surface tokens and the four semantic groups
  // (emphasis, success, warning, critical) map one to one, each value wrapped in MarketColor.
  MarketStylesheet.Colors(
    extended = MarketStylesheet.ExtendedColors(
      greenFill = MarketColor(extended[0].fill),
      greenText = MarketColor(extended[0].text),
      green10 = MarketColor(extended[0].tint10),
      green20 = MarketColor(extended[0].tint20),
      green30 = MarketColor(extended[0].tint30),
      green40 = MarketColor(extended[0].tint40),
      forestFill = MarketColor(extended[1].fill),
      forestText = MarketColor(extended[1].text),
      forest10 = MarketColor(extended[1].tint10),
      forest20 = MarketColor(extended[1].tint20),
      forest30 = MarketColor(extended[1].tint30),
      forest40 = MarketColor(extended[1].tint40),
      tealFill = MarketColor(extended[2].fill),
      tealText = MarketColor(extended[2].text),
      teal10 = MarketColor(extended[2].tint10),
      teal20 = MarketColor(extended[2].tint20),
      teal30 = MarketColor(extended[2].tint30),
      teal40 = MarketColor(extended[2].tint40),
      blueFill = MarketColor(extended[3].fill),
      blueText = MarketColor(extended[3].text),
      blue10 = MarketColor(extended[3].tint10),
      blue20 = MarketColor(extended[3].tint20),
      blue30 = MarketColor(extended[3].tint30),
      blue40 = MarketColor(extended[3].tint40),
      skyFill = MarketColor(extended[4].fill),
      skyText = MarketColor(extended[4].text),
      sky10 = MarketColor(extended[4].tint10),
      sky20 = MarketColor(extended[4].tint20),
      sky30 = MarketColor(extended[4].tint30),
      sky40 = MarketColor(extended[4].tint40),
      purpleFill = MarketColor(extended[5].fill),
      purpleText = MarketColor(extended[5].text),
      purple10 = MarketColor(extended[5].tint10),
      purple20 = MarketColor(extended[5].tint20),
      purple30 = MarketColor(extended[5].tint30),
      purple40 = MarketColor(extended[5].tint40),
      pinkFill = MarketColor(extended[6].fill),
      pinkText = MarketColor(extended[6].text),
      pink10 = MarketColor(extended[6].tint10),
      pink20 = MarketColor(extended[6].tint20),
      pink30 = MarketColor(extended[6].tint30),
      pink40 = MarketColor(extended[6].tint40),
      burgundyFill = MarketColor(extended[7].fill),
      burgundyText = MarketColor(extended[7].text),
      burgundy10 = MarketColor(extended[7].tint10),
      burgundy20 = MarketColor(extended[7].tint20),
      burgundy30 = MarketColor(extended[7].tint30),
      burgundy40 = MarketColor(extended[7].tint40),
      redFill = MarketColor(extended[8].fill),
      redText = MarketColor(extended[8].text),
      red10 = MarketColor(extended[8].tint10),
      red20 = MarketColor(extended[8].tint20),
      red30 = MarketColor(extended[8].tint30),
      red40 = MarketColor(extended[8].tint40),
      orangeFill = MarketColor(extended[9].fill),
      orangeText = MarketColor(extended[9].text),
      orange10 = MarketColor(extended[9].tint10),
      orange20 = MarketColor(extended[9].tint20),
      orange30 = MarketColor(extended[9].tint30),
      orange40 = MarketColor(extended[9].tint40),
      goldFill = MarketColor(extended[10].fill),
      goldText = MarketColor(extended[10].text),
      gold10 = MarketColor(extended[10].tint10),
      gold20 = MarketColor(extended[10].tint20),
      gold30 = MarketColor(extended[10].tint30),
      gold40 = MarketColor(extended[10].tint40),
      yellowFill = MarketColor(extended[11].fill),
      yellowText = MarketColor(extended[11].text),
      yellow10 = MarketColor(extended[11].tint10),
      yellow20 = MarketColor(extended[11].tint20),
      yellow30 = MarketColor(extended[11].tint30),
      yellow40 = MarketColor(extended[11].tint40),
      taupeFill = MarketColor(extended[12].fill),
      taupeText = MarketColor(extended[12].text),
      taupe10 = MarketColor(extended[12].tint10),
      taupe20 = MarketColor(extended[12].tint20),
      taupe30 = MarketColor(extended[12].tint30),
      taupe40 = MarketColor(extended[12].tint40),
      brownFill = MarketColor(extended[13].fill),
      brownText = MarketColor(extended[13].text),
      brown10 = MarketColor(extended[13].tint10),
      brown20 = MarketColor(extended[13].tint20),
      brown30 = MarketColor(extended[13].tint30),
      brown40 = MarketColor(extended[13].tint40),
    ),
    text10 = MarketColor(coreText10Color),
    text20 = MarketColor(coreText20Color),
    text30 = MarketColor(coreText30Color),
    textInverse = MarketColor(coreTextInverseColor),
    fill10 = MarketColor(coreFill10Color),
    fill20 = MarketColor(coreFill20Color),
    fill30 = MarketColor(coreFill30Color),
    fill40 = MarketColor(coreFill40Color),
    fill50 = MarketColor(coreFill50Color),
    fillInverse = MarketColor(coreFillInverseColor),
    divider10 = MarketColor(coreDivider10Color),
    divider20 = MarketColor(coreDivider20Color),
    surface5 = MarketColor(coreSurface5Color),
    surface10 = MarketColor(coreSurface10Color),
    surface20 = MarketColor(coreSurface20Color),
    surface30 = MarketColor(coreSurface30Color),
    surfaceInverse = MarketColor(coreSurfaceInverseColor),
    textBlack = MarketColor(coreTextBlackColor),
    fillBlack = MarketColor(coreFillBlackColor),
    textWhite = MarketColor(coreTextWhiteColor),
    fillWhite = MarketColor(coreFillWhiteColor),
    emphasisFill = MarketColor(emphasis.fill),
    emphasisText = MarketColor(emphasis.text),
    emphasis10 = MarketColor(emphasis.tint10),
    emphasis20 = MarketColor(emphasis.tint20),
    emphasis30 = MarketColor(emphasis.tint30),
    emphasis40 = MarketColor(emphasis.tint40),
    successFill = MarketColor(success.fill),
    successText = MarketColor(success.text),
    success10 = MarketColor(success.tint10),
    success20 = MarketColor(success.tint20),
    success30 = MarketColor(success.tint30),
    success40 = MarketColor(success.tint40),
    warningFill = MarketColor(warning.fill),
    warningText = MarketColor(warning.text),
    warning10 = MarketColor(warning.tint10),
    warning20 = MarketColor(warning.tint20),
    warning30 = MarketColor(warning.tint30),
    warning40 = MarketColor(warning.tint40),
    criticalFill = MarketColor(critical.fill),
    criticalText = MarketColor(critical.text),
    critical10 = MarketColor(critical.tint10),
    critical20 = MarketColor(critical.tint20),
    critical30 = MarketColor(critical.tint30),
    critical40 = MarketColor(critical.tint40),
  )
}

/** Spacing step N is N / 100 of the spacing unit. */
fun mapSpacings(stylesheet: MarketStylesheet): MarketStylesheet.Spacings {
  // One unit token drives every spacing step, so changing it rescales them all. For example, a
  // unit of 8 gives step(25) = 8 * 25 / 100 = 2, step(150) = 12 and step(2000) = 160.
  val unit = stylesheet.dimenTokens.spacingUnit
  fun step(n: Int) = FixedDimen(unit * n / 100f)
  // The fourteen steps are passed by position, smallest first, so their order must match the
  // parameter order of Spacings. Inserting or reordering a step shifts every later value into the
  // wrong slot without any compile error.
  return MarketStylesheet.Spacings(
    step(25), step(50), step(100), step(150), step(200), step(250), step(300),
    step(400), step(500), step(600), step(800), step(1000), step(1500), step(2000),
  )
}

/** Radius step N is N / 100 of the radius unit. */
fun mapBorderRadii(stylesheet: MarketStylesheet): MarketStylesheet.BorderRadii {
  val tokens = stylesheet.dimenTokens
  fun step(n: Int) = FixedDimen(tokens.radiusUnit * n / 100f)
  // radiusNone and radiusCircle are not derived from the unit: the first is fixed at zero and the
  // second takes the radiusCircle token as it is. The other steps scale the unit; for example, a
  // unit of 6 gives radius33 = 6 * 33 / 100 = 1.98 and radius400 = 24.
  return MarketStylesheet.BorderRadii(
    radiusNone = 0.mdp,
    radius33 = step(33),
    radius66 = step(66),
    radius100 = step(100),
    radius200 = step(200),
    radius266 = step(266),
    radius400 = step(400),
    radius533 = step(533),
    radiusCircle = tokens.radiusCircle.mdp,
  )
}

/**
 * Enter, exit and move transitions share the same slow, moderate and fast speed tokens and differ
 * only in their easing curve, so changing one speed token affects all three transitions.
 */
fun mapAnimations(stylesheet: MarketStylesheet): MarketStylesheet.Animations = with(stylesheet.animationTokens) {
  fun transition(easing: CubicBezierPoints) =
    MarketStylesheet.Animations.Transition(easing, speedSlow, speedModerate, speedFast)
  MarketStylesheet.Animations(enter = transition(enterEasing), exit = transition(exitEasing), move = transition(moveEasing))
}

/**
 * The display and text families are built from their family token alone, while the mono family is
 * also given Compose's FontFamily.Monospace as a second argument.
 */
fun mapFontFamily(stylesheet: MarketStylesheet): MarketStylesheet.FontFamily = with(stylesheet.typographyTokens) {
  MarketStylesheet.FontFamily(
    squareSansDisplay = MarketFontFamily(displayFontFamily),
    squareSansText = MarketFontFamily(textFontFamily),
    squareSansMono = MarketFontFamily(monoFontFamily, FontFamily.Monospace),
  )
}

/**
 * Each weight token is passed to Compose's FontWeight, which requires a value from 1 to 1000 and
 * throws otherwise. A bad weight token therefore fails at the moment this group is built.
 */
fun mapFontWeight(stylesheet: MarketStylesheet): MarketStylesheet.FontWeight = with(stylesheet.typographyTokens) {
  MarketStylesheet.FontWeight(
    W_400 = MarketFontWeight(FontWeight(regularWeight)),
    W_500 = MarketFontWeight(FontWeight(mediumWeight)),
    W_600 = MarketFontWeight(FontWeight(semiboldWeight)),
  )
}

/** Display and heading steps set in the display family, the rest in the text (or mono) family. */
fun mapTypographies(stylesheet: MarketStylesheet): MarketStylesheet.Typography {
  // Families and weights are read from the stylesheet itself rather than from its tokens, so they
  // must already be built when this runs.
  val tokens = stylesheet.typographyTokens
  val families = stylesheet.fontFamilies
  val weights = stylesheet.fontWeights
  // Font size and line height both come from the same type scale entry. Only family and weight
  // vary between the styles that share a scale.
  fun style(family: MarketFontFamily, weight: MarketFontWeight, scale: MarketStyleDictionary.TypeScale) =
    MarketTextStyle(
      fontFamily = family,
      fontSize = MarketFontSize(scale.fontSize.msp),
      fontWeight = weight,
      lineHeight = MarketLineHeight(scale.lineHeight.msp),
    )
  // Medium and semibold steps reuse the paragraph scales and differ from the paragraph steps only
  // in weight. Each tabular style gets the same family, weight and scale as its plain counterpart;
  // for example, tabularHeading20 and heading20 receive identical arguments. Each mono style keeps
  // the plain weight and scale but uses the mono family.
  return MarketStylesheet.Typography(
    display20 = style(families.squareSansDisplay, weights.SemiBold, tokens.display20),
    display10 = style(families.squareSansDisplay, weights.SemiBold, tokens.display10),
    heading5 = style(families.squareSansDisplay, weights.SemiBold, tokens.heading5),
    heading10 = style(families.squareSansDisplay, weights.SemiBold, tokens.heading10),
    heading20 = style(families.squareSansDisplay, weights.SemiBold, tokens.heading20),
    heading30 = style(families.squareSansDisplay, weights.SemiBold, tokens.heading30),
    paragraph10 = style(families.squareSansText, weights.Normal, tokens.paragraph10),
    paragraph20 = style(families.squareSansText, weights.Normal, tokens.paragraph20),
    paragraph30 = style(families.squareSansText, weights.Normal, tokens.paragraph30),
    medium10 = style(families.squareSansText, weights.Medium, tokens.paragraph10),
    medium20 = style(families.squareSansText, weights.Medium, tokens.paragraph20),
    medium30 = style(families.squareSansText, weights.Medium, tokens.paragraph30),
    semibold10 = style(families.squareSansText, weights.SemiBold, tokens.paragraph10),
    semibold20 = style(families.squareSansText, weights.SemiBold, tokens.paragraph20),
    semibold30 = style(families.squareSansText, weights.SemiBold, tokens.paragraph30),
    tabularDisplay20 = style(families.squareSansDisplay, weights.SemiBold, tokens.display20),
    tabularDisplay10 = style(families.squareSansDisplay, weights.SemiBold, tokens.display10),
    tabularHeading30 = style(families.squareSansDisplay, weights.SemiBold, tokens.heading30),
    tabularHeading20 = style(families.squareSansDisplay, weights.SemiBold, tokens.heading20),
    tabularHeading10 = style(families.squareSansDisplay, weights.SemiBold, tokens.heading10),
    tabularParagraph30 = style(families.squareSansText, weights.Normal, tokens.paragraph30),
    tabularParagraph20 = style(families.squareSansText, weights.Normal, tokens.paragraph20),
    tabularParagraph10 = style(families.squareSansText, weights.Normal, tokens.paragraph10),
    tabularMedium30 = style(families.squareSansText, weights.Medium, tokens.paragraph30),
    tabularMedium20 = style(families.squareSansText, weights.Medium, tokens.paragraph20),
    tabularMedium10 = style(families.squareSansText, weights.Medium, tokens.paragraph10),
    tabularSemibold30 = style(families.squareSansText, weights.SemiBold, tokens.paragraph30),
    tabularSemibold20 = style(families.squareSansText, weights.SemiBold, tokens.paragraph20),
    tabularSemibold10 = style(families.squareSansText, weights.SemiBold, tokens.paragraph10),
    monoDisplay20 = style(families.squareSansMono, weights.SemiBold, tokens.display20),
    monoDisplay10 = style(families.squareSansMono, weights.SemiBold, tokens.display10),
    monoHeading30 = style(families.squareSansMono, weights.SemiBold, tokens.heading30),
    monoHeading20 = style(families.squareSansMono, weights.SemiBold, tokens.heading20),
    monoHeading10 = style(families.squareSansMono, weights.SemiBold, tokens.heading10),
    monoParagraph30 = style(families.squareSansMono, weights.Normal, tokens.paragraph30),
    monoParagraph20 = style(families.squareSansMono, weights.Normal, tokens.paragraph20),
    monoParagraph10 = style(families.squareSansMono, weights.Normal, tokens.paragraph10),
    monoMedium30 = style(families.squareSansMono, weights.Medium, tokens.paragraph30),
    monoMedium20 = style(families.squareSansMono, weights.Medium, tokens.paragraph20),
    monoMedium10 = style(families.squareSansMono, weights.Medium, tokens.paragraph10),
    monoSemibold30 = style(families.squareSansMono, weights.SemiBold, tokens.paragraph30),
    monoSemibold20 = style(families.squareSansMono, weights.SemiBold, tokens.paragraph20),
    monoSemibold10 = style(families.squareSansMono, weights.SemiBold, tokens.paragraph10),
  )
}

/** The label style of each type: its step of the type ramp, in text10 (text30 when disabled). */
fun mapTextStyles(stylesheet: MarketStylesheet, labelType: MarketLabelType): MarketLabelStyle {
  // The when covers every label type with no else branch, so adding a MarketLabelType value stops
  // this from compiling until a branch is added. Only the fifteen plain steps are reachable here;
  // none of the tabular or mono styles are.
  val typography = with(stylesheet.typographies) {
    when (labelType) {
      MarketLabelType.DISPLAY_20 -> display20
      MarketLabelType.DISPLAY_10 -> display10
      MarketLabelType.HEADING_5 -> heading5
      MarketLabelType.HEADING_10 -> heading10
      MarketLabelType.HEADING_20 -> heading20
      MarketLabelType.HEADING_30 -> heading30
      MarketLabelType.PARAGRAPH_10 -> paragraph10
      MarketLabelType.PARAGRAPH_20 -> paragraph20
      MarketLabelType.PARAGRAPH_30 -> paragraph30
      MarketLabelType.MEDIUM_10 -> medium10
      MarketLabelType.MEDIUM_20 -> medium20
      MarketLabelType.MEDIUM_30 -> medium30
      MarketLabelType.SEMIBOLD_10 -> semibold10
      MarketLabelType.SEMIBOLD_20 -> semibold20
      MarketLabelType.SEMIBOLD_30 -> semibold30
    }
  }
  val colors = stylesheet.colors
  // The color pair does not depend on the label type, so two label types differ only in their
  // typography.
  return MarketLabelStyle(typography, MarketStateColors(normal = colors.text10, disabled = colors.text30))
}
