package com.squareup.ui.market.core.theme

import com.squareup.ui.market.designtokens.core.ColorMode
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary

/** Relations between the colour themes of the token dictionary. */
object ColorThemeEntries {

  /** The same colour tokens in the other colour mode: dark for light, light for dark. */
  fun inverse(colors: MarketStyleDictionary.Colors): MarketStyleDictionary.Colors =
    colors.copy(colorMode = if (colors.colorMode == ColorMode.LIGHT) ColorMode.DARK else ColorMode.LIGHT)
}
