/*
 * Builds stylesheets by reflection from one set of design tokens and caches each stylesheet class
 * once per context.
 */
package com.squareup.ui.market.core.theme

import com.squareup.ui.market.designtokens.core.ColorMode
import com.squareup.ui.market.designtokens.market.MarketHorizontalSizeClass
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary
import kotlin.reflect.KClass

/**
 * The design tokens and display traits one theme is resolved for. It builds each stylesheet
 * class once, through the class's constructor taking the four token groups and this context.
 */
class SlicingContext(
  val resolvedTraits: ResolvedTraits = ResolvedTraits(),
  private val colorTokens: MarketStyleDictionary.Colors =
    MarketStyleDictionary.Colors(colorMode = resolvedTraits.colorMode),
  private val dimenTokens: MarketStyleDictionary.Dimensions =
    MarketStyleDictionary.Dimensions(horizontalSizeClass = resolvedTraits.horizontalSizeClass),
  private val animationTokens: MarketStyleDictionary.Animations = MarketStyleDictionary.Animations(),
  private val typographyTokens: MarketStyleDictionary.Typographies = MarketStyleDictionary.Typographies(),
) {
  /**
   * One instance per stylesheet class, kept for as long as this context lives.
   */
  private val stylesheets = HashMap<KClass<*>, Any>()

  /**
   * cast throws if the cached instance is not a T.
   */
  fun <T : Any> stylesheet(type: KClass<T>): T = type.java.cast(
    stylesheets.getOrPut(type) {
      // The class needs exactly one five-parameter constructor that takes the four token groups in
      // this order, then the context; otherwise single() throws.
      type.java.constructors.single { it.parameterCount == 5 }
        .newInstance(colorTokens, dimenTokens, animationTokens, typographyTokens, this)
    },
  )

  inline fun <reified T : Any> stylesheet(): T = stylesheet(T::class)

  /**
   * A value type, so equal traits find the same cached context in MarketTheme.
   */
  data class ResolvedTraits(
    val colorMode: ColorMode = ColorMode.LIGHT,
    val increasedContrast: Boolean = false,
    val horizontalSizeClass: MarketHorizontalSizeClass = MarketHorizontalSizeClass.REGULAR,
  )
}
