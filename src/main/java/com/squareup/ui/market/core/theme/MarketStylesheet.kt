package com.squareup.ui.market.core.theme

import androidx.collection.MutableIntObjectMap
import com.squareup.ui.market.core.components.properties.Accessory
import com.squareup.ui.market.core.theme.mappings.mapAccessoryStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapAnchoredOverlayStyle
import com.squareup.ui.market.core.theme.mappings.mapAnimations
import com.squareup.ui.market.core.theme.mappings.mapAvatarStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapBladeOverlayStyle
import com.squareup.ui.market.core.theme.mappings.mapBladeStyle
import com.squareup.ui.market.core.theme.mappings.mapBorderRadii
import com.squareup.ui.market.core.theme.mappings.mapColors
import com.squareup.ui.market.core.theme.mappings.mapDialogContentScaffoldStyle
import com.squareup.ui.market.core.theme.mappings.mapDialogContentStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapDialogModalOverlayStyle
import com.squareup.ui.market.core.theme.mappings.mapDialogStyle
import com.squareup.ui.market.core.theme.mappings.mapSpacings
import com.squareup.ui.market.core.theme.mappings.mapFontFamily
import com.squareup.ui.market.core.theme.mappings.mapFontWeight
import com.squareup.ui.market.core.theme.mappings.overlays.mapFullModalOverlayStyle
import com.squareup.ui.market.core.theme.mappings.mapFullModalStyle
import com.squareup.ui.market.core.theme.mappings.mapNarrowViewportSheetStyle
import com.squareup.ui.market.core.theme.mappings.mapPartialModalStyle
import com.squareup.ui.market.core.theme.mappings.mapTypographies
import com.squareup.ui.market.core.theme.mappings.mapWideViewportPopoverStyle
import com.squareup.ui.market.core.theme.mappings.mapWideViewportSheetStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapMarketOverlayManagerStyle
import com.squareup.ui.market.core.theme.mappings.overlays.mapPartialModalOverlayStyle
import com.squareup.ui.market.core.theme.styles.MarketAccessoryStyle
import com.squareup.ui.market.core.theme.styles.MarketAvatarStyle
import com.squareup.ui.market.core.theme.styles.MarketDialogContentScaffoldStyle
import com.squareup.ui.market.core.theme.styles.MarketDialogContentStyle
import com.squareup.ui.market.core.theme.styles.MarketModalDialogStyle
import com.squareup.ui.market.core.theme.styles.MarketModalStyle
import com.squareup.ui.market.core.theme.styles.ModalSheetStyle
import com.squareup.ui.market.core.theme.styles.ModalsBladeStyle
import com.squareup.ui.market.core.theme.styles.ModalsPopoverStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketModalOverlayStyle
import com.squareup.ui.market.core.theme.styles.overlays.MarketOverlayManagerStyle
import com.squareup.ui.market.core.theme.mappings.overlays.PartialModalOverlayInput
import com.squareup.ui.market.core.theme.mappings.PartialModalInput
import com.squareup.ui.market.designtokens.market.MarketStyleDictionary

/**
 * Styles are derived from the [MarketStyleDictionary] token groups and built once per slot.
 */
class MarketStylesheet(
  override val colorTokens: MarketStyleDictionary.Colors,
  override val dimenTokens: MarketStyleDictionary.Dimensions,
  override val animationTokens: MarketStyleDictionary.Animations,
  override val typographyTokens: MarketStyleDictionary.Typographies,
  private val slicingContext: SlicingContext
) : Stylesheet<
  MarketStyleDictionary.Colors,
  MarketStyleDictionary.Dimensions,
  MarketStyleDictionary.Animations,
  MarketStyleDictionary.Typographies
  > {

  // Styles built on first access, keyed by slot ordinal.
  private val styleCache: MutableIntObjectMap<Any> = MutableIntObjectMap()

  // Nothing here locks, so these getters expect one thread. Two threads hitting the same empty
  // slot at once could each run the mapping and write the map concurrently.
  val colors: Colors
    get() {
      // mapColors receives this stylesheet and may read other getters, which fill their own slots
      // as a side effect. It must not read colors, because this slot stays empty while it runs and
      // the getter would recurse without end.
      val ordinal = Slot.COLORS.ordinal
      // The cache holds Any, so this cast is only sound while the COLORS slot stores nothing but
      // Colors. A second getter reusing a slot's ordinal would fail here with a
      // ClassCastException. A missing key reads as null, so the first access builds the value and
      // stores it, and later accesses return that same instance.
      return (styleCache[ordinal] ?: mapColors(this).also { styleCache[ordinal] = it }) as Colors
    }

  val sizeClass: SizeClass
    get() {
      val ordinal = Slot.SIZE_CLASS.ordinal
      // Unlike the other slots, this value comes straight from the two dimension tokens instead of
      // a mapping function that takes the stylesheet.
      return (
        styleCache[ordinal] ?: SizeClass(
          dimenTokens.horizontalSizeClass,
          dimenTokens.verticalSizeClass
        ).also { styleCache[ordinal] = it }
        ) as SizeClass
    }

  val spacings: Spacings
    get() {
      val ordinal = Slot.SPACINGS.ordinal
      return (styleCache[ordinal] ?: mapSpacings(this).also { styleCache[ordinal] = it }) as Spacings
    }

  val borderRadii: BorderRadii
    get() {
      val ordinal = Slot.BORDER_RADII.ordinal
      return (styleCache[ordinal] ?: mapBorderRadii(this).also { styleCache[ordinal] = it }) as BorderRadii
    }

  val animations: Animations
    get() {
      val ordinal = Slot.ANIMATIONS.ordinal
      return (styleCache[ordinal] ?: mapAnimations(this).also { styleCache[ordinal] = it }) as Animations
    }

  val typographies: Typography
    get() {
      val ordinal = Slot.TYPOGRAPHIES.ordinal
      return (styleCache[ordinal] ?: mapTypographies(this).also { styleCache[ordinal] = it }) as Typography
    }

  val fontFamilies: FontFamily
    get() {
      val ordinal = Slot.FONT_FAMILIES.ordinal
      return (styleCache[ordinal] ?: mapFontFamily(this).also { styleCache[ordinal] = it }) as FontFamily
    }

  val fontWeights: FontWeight
    get() {
      val ordinal = Slot.FONT_WEIGHTS.ordinal
      return (styleCache[ordinal] ?: mapFontWeight(this).also { styleCache[ordinal] = it }) as FontWeight
    }

  val bladeStyle: ModalsBladeStyle
    get() {
      val ordinal = Slot.BLADE_STYLE.ordinal
      return (styleCache[ordinal] ?: mapBladeStyle(this).also { styleCache[ordinal] = it }) as ModalsBladeStyle
    }

  val dialogStyle: MarketModalDialogStyle
    get() {
      val ordinal = Slot.DIALOG_STYLE.ordinal
      return (styleCache[ordinal] ?: mapDialogStyle(this).also { styleCache[ordinal] = it }) as MarketModalDialogStyle
    }

  val dialogContentStyle: MarketDialogContentStyle
    get() {
      val ordinal = Slot.DIALOG_CONTENT_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapDialogContentStyle(this).also { styleCache[ordinal] = it }
        ) as MarketDialogContentStyle
    }

  val dialogContentScaffoldStyle: MarketDialogContentScaffoldStyle
    get() {
      val ordinal = Slot.DIALOG_CONTENT_SCAFFOLD_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapDialogContentScaffoldStyle(this).also { styleCache[ordinal] = it }
        ) as MarketDialogContentScaffoldStyle
    }

  // The narrow and wide sheet styles share ModalSheetStyle but keep separate slots, so each keeps
  // the result of its own mapping.
  val narrowViewportSheetStyle: ModalSheetStyle
    get() {
      val ordinal = Slot.NARROW_VIEWPORT_SHEET_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapNarrowViewportSheetStyle(this).also { styleCache[ordinal] = it }
        ) as ModalSheetStyle
    }

  val wideViewportSheetStyle: ModalSheetStyle
    get() {
      val ordinal = Slot.WIDE_VIEWPORT_SHEET_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapWideViewportSheetStyle(this).also { styleCache[ordinal] = it }
        ) as ModalSheetStyle
    }

  val partialModalStyle: LazyMap<PartialModalInput, MarketModalStyle>
    get() {
      val ordinal = Slot.PARTIAL_MODAL_STYLE.ordinal
      // The cache keeps the LazyMap object itself, not its entries. Each PartialModalInput is
      // resolved by that LazyMap through mapPartialModalStyle. Type arguments are erased at
      // runtime, so the cast only checks for LazyMap, hence the suppression.
      @Suppress("UNCHECKED_CAST")
      return (
        styleCache[ordinal] ?: lazyMap(::mapPartialModalStyle).also { styleCache[ordinal] = it }
        ) as LazyMap<PartialModalInput, MarketModalStyle>
    }

  val overlayManagerStyle: MarketOverlayManagerStyle
    get() {
      val ordinal = Slot.OVERLAY_MANAGER_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapMarketOverlayManagerStyle(this).also { styleCache[ordinal] = it }
        ) as MarketOverlayManagerStyle
    }

  val partialModalComposeOverlayStyle: LazyMap<PartialModalOverlayInput, MarketModalOverlayStyle>
    get() {
      val ordinal = Slot.PARTIAL_MODAL_COMPOSE_OVERLAY_STYLE.ordinal
      // As with partialModalStyle, only the LazyMap is cached here, and the suppressed cast cannot
      // check its key or value types.
      @Suppress("UNCHECKED_CAST")
      return (
        styleCache[ordinal] ?: lazyMap(::mapPartialModalOverlayStyle).also { styleCache[ordinal] = it }
        ) as LazyMap<PartialModalOverlayInput, MarketModalOverlayStyle>
    }

  // The full, dialog, blade and anchored overlay styles all share MarketModalOverlayStyle. Each
  // must keep its own slot, or one would return another's cached value.
  val fullModalComposeOverlayStyle: MarketModalOverlayStyle
    get() {
      val ordinal = Slot.FULL_MODAL_COMPOSE_OVERLAY_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapFullModalOverlayStyle(this).also { styleCache[ordinal] = it }
        ) as MarketModalOverlayStyle
    }

  val dialogModalComposeOverlayStyle: MarketModalOverlayStyle
    get() {
      val ordinal = Slot.DIALOG_MODAL_COMPOSE_OVERLAY_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapDialogModalOverlayStyle(this).also { styleCache[ordinal] = it }
        ) as MarketModalOverlayStyle
    }

  val bladeComposeOverlayStyle: MarketModalOverlayStyle
    get() {
      val ordinal = Slot.BLADE_COMPOSE_OVERLAY_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapBladeOverlayStyle(this).also { styleCache[ordinal] = it }
        ) as MarketModalOverlayStyle
    }

  val anchoredComposeOverlayStyle: MarketModalOverlayStyle
    get() {
      val ordinal = Slot.ANCHORED_COMPOSE_OVERLAY_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapAnchoredOverlayStyle(this).also { styleCache[ordinal] = it }
        ) as MarketModalOverlayStyle
    }

  val fullModalStyle: MarketModalStyle
    get() {
      val ordinal = Slot.FULL_MODAL_STYLE.ordinal
      return (styleCache[ordinal] ?: mapFullModalStyle(this).also { styleCache[ordinal] = it }) as MarketModalStyle
    }

  val wideViewportPopoverStyle: ModalsPopoverStyle
    get() {
      val ordinal = Slot.WIDE_VIEWPORT_POPOVER_STYLE.ordinal
      return (
        styleCache[ordinal] ?: mapWideViewportPopoverStyle(this).also { styleCache[ordinal] = it }
        ) as ModalsPopoverStyle
    }

  val accessoryStyle: LazyMap<Accessory.Size, MarketAccessoryStyle>
    get() {
      val ordinal = Slot.ACCESSORY_STYLE.ordinal
      // The lambda captures this stylesheet, so every Accessory.Size is mapped against the same
      // token groups passed to the constructor.
      @Suppress("UNCHECKED_CAST")
      return (
        styleCache[ordinal] ?: LazyMap<Accessory.Size, MarketAccessoryStyle> { size ->
          mapAccessoryStyle(this, size)
        }.also { styleCache[ordinal] = it }
        ) as LazyMap<Accessory.Size, MarketAccessoryStyle>
    }

  val avatarStyle: LazyMap<AvatarStyleInputs, MarketAvatarStyle>
    get() {
      val ordinal = Slot.AVATAR_STYLE.ordinal
      // Both the size and the variant of the inputs feed mapAvatarStyle, so the whole
      // AvatarStyleInputs value serves as the key rather than either field alone.
      @Suppress("UNCHECKED_CAST")
      return (
        styleCache[ordinal] ?: LazyMap<AvatarStyleInputs, MarketAvatarStyle> { inputs ->
          mapAvatarStyle(this, inputs.size, inputs.variant)
        }.also { styleCache[ordinal] = it }
        ) as LazyMap<AvatarStyleInputs, MarketAvatarStyle>
    }
}
