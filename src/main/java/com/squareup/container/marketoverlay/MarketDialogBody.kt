/*
 * Turns a data-class rendering into a Market-styled dialog drawn with Compose, and checks its
 * button and close-icon setup when an instance is built. Content() first builds an optional
 * gesture modifier and registers the back handler. It then converts up to three button models into
 * styled button data and picks between the plain dialog layout and a scaffold with a close icon,
 * depending on onClosePress. Both branches tag the root with the same test tag. asDialogModal
 * wraps the rendering together with its renderingName.
 */
package com.squareup.container.marketoverlay

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import com.squareup.market.workflow.PosBackHandler
import com.squareup.navigation.log.ScreenLogDetails
import com.squareup.ui.market.components.LoadingState
import com.squareup.ui.market.components.MarketIconButton
import com.squareup.ui.market.components.MarketTextField
import com.squareup.ui.market.components.dialog.MarketDialogContent
import com.squareup.ui.market.components.dialog.MarketDialogContentScaffold
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.painter
import com.squareup.ui.market.icons.MarketIcons
import com.squareup.ui.market.text.TextValue
import com.squareup.ui.market.text.evaluate
import com.squareup.ui.model.resources.TextModel
import com.squareup.workflow.pos.MarketModalStyle
import com.squareup.workflow.pos.ViewLayerHint
import com.squareup.workflow.pos.legacy.LayerRendering
import com.squareup.workflow1.ui.compose.ComposeScreen

/**
 * A Market-styled dialog rendering with a header, optional body text, optional input field
 * and up to three buttons. It can be wrapped in a [DialogModal] with [asDialogModal].
 */
@ViewLayerHint(
  marketModalStyle = MarketModalStyle.DIALOG_MODAL,
  useMarketDesign = true
)
data class MarketDialogBody(
  val headerTextValue: TextValue,
  val onBackPress: () -> Unit,
  override val renderingName: String,
  val bodyTextValue: TextValue? = null,
  val dialogTextField: MarketDialogTextField? = null,
  val primaryButtonData: MarketDialogButton? = null,
  val secondaryButtonData: MarketDialogButton? = null,
  val ternaryButtonData: MarketDialogButton? = null,
  val loading: LoadingState? = null,
  /**
   * Optional tap, long-press and double-tap handlers for the whole dialog.
   */
  val dialogClicks: MarketDialogTapGestures? = null,

  /**
   * Optional close button.  If set, the dialog will be rendered using
   * [MarketDialogContentScaffold] instead of [MarketDialogContent].
   * [closeIconContentDescription] must be set if this is set.
   */
  val onClosePress: (() -> Unit)? = null,
  /**
   * Content description of close icon button.
   * Must be set if [onClosePress] is set.
   */
  val closeIconContentDescription: TextModel<String>? = null,
) : ComposeScreen, LayerRendering, ScreenLogDetails.HasLogName {
  /**
   * These checks run on every construction, including copy(), so an invalid combination throws
   * IllegalArgumentException before the rendering can reach Content().
   */
  init {
    require(
      primaryButtonData != null || secondaryButtonData != null || ternaryButtonData != null
    ) {
      "At least one button must be provided to the dialog."
    }

    require(
      listOf(
        primaryButtonData,
        secondaryButtonData,
        ternaryButtonData
      ).count {
        // A null slot yields null here, which never equals DESTRUCTIVE, so empty slots are not
        // counted; for example, a destructive primary plus a destructive ternary gives a count of
        // 2 and fails.
        it?.variant == Button.Variant.DESTRUCTIVE
      } <= 1
    ) {
      "Only one button can be marked as destructive."
    }

    // This is the rule that keeps the non-null assertion on closeIconContentDescription in the
    // close button from throwing.
    require(onClosePress == null || closeIconContentDescription != null) {
      "closeIconContentDescription must be provided when onClosePress is set."
    }
  }

  /**
   * Computed once from the runtime class and the rendering name, so renderingName "refund" gives
   * "MarketDialogBody-refund".
   */
  override val screenLogName: String =
    "${this::class.java.simpleName}-$renderingName"

  @Composable override fun Content() {
    val stylesheet = marketStylesheet(MarketContext)
    // Without dialogClicks this falls back to the bare Modifier, so the testTag chain below still
    // works.
    val dialogClickModifier = dialogClicks?.let {
      // The three handlers are the pointerInput keys, so replacing any of them restarts gesture
      // detection with the new lambdas instead of keeping stale ones.
      Modifier.pointerInput(
        dialogClicks.onTap,
        dialogClicks.onLongPress,
        dialogClicks.onDoubleTap
      ) {
        // Long-press and double-tap are detected only when their handler is set, so without a
        // double-tap handler taps fire at once instead of waiting out the double-tap timeout.
        detectTapGestures(
          onTap = { dialogClicks.onTap?.invoke() },
          onLongPress = dialogClicks.onLongPress?.let { onLongPress -> { onLongPress() } },
          onDoubleTap = dialogClicks.onDoubleTap?.let { onDoubleTap -> { onDoubleTap() } }
        )
      }
    } ?: Modifier

    // Routes system back presses to onBackPress for as long as the dialog is in the composition.
    PosBackHandler(onBackPress)

    // Stays null when no text field is configured, so no input slot is passed; the label is
    // resolved to a string during composition.
    val inputField: @Composable (() -> Unit)? =
      dialogTextField?.let {
        {
          MarketTextField(
            fieldLabel = dialogTextField.label.evaluate(),
            textFieldValue = dialogTextField.textFieldValue,
            onValueChange = dialogTextField.onValueUpdated,
            keyboardOptions = dialogTextField.keyboardOptions,
            textFormatter = dialogTextField.textFormatter
          )
        }
      }

    // Each absent button model stays null and is passed through as null, while present ones are
    // styled with the current stylesheet.
    val primaryButton =
      primaryButtonData
        ?.toButtonData(MarketDialogButtonTypes.PRIMARY, stylesheet)
    val secondaryButton =
      secondaryButtonData
        ?.toButtonData(MarketDialogButtonTypes.SECONDARY, stylesheet)
    // The ternary button reuses the SECONDARY styling rather than a type of its own.
    val ternaryButton =
      ternaryButtonData
        ?.toButtonData(MarketDialogButtonTypes.SECONDARY, stylesheet)
    // The close press handler alone decides the layout, so setting it switches from the stock
    // dialog content to the custom scaffold.
    if (onClosePress == null) {
      MarketDialogContent(
        headerTextValue = headerTextValue,
        modifier = dialogClickModifier.testTag(MARKET_DIALOG_BODY_TEST_TAG),
        bodyText = bodyTextValue,
        inputField = inputField,
        primaryButton = primaryButton,
        secondaryButton = secondaryButton,
        tertiaryMarketButtonData = ternaryButton,
        loading = loading
      )
    } else {
      // The header slot stacks a start-aligned close icon row, a spacing300 gap and the default
      // header, and the body and button slots reuse the default pieces.
      MarketDialogContentScaffold(
        headerSlot = {
          Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
            MarketIconButton(
              onClick = onClosePress,
              contentDescription = closeIconContentDescription!!.evaluate()
            ) {
              painter(MarketIcons.close)
            }
          }
          Spacer(Modifier.height(stylesheet.spacings.spacing300.toComposeDp()))
          DefaultHeader(
            headerText = headerTextValue,
            loading = loading
          )
        },
        bodySlot = { DefaultBody(bodyText = bodyTextValue, inputField = inputField) },
        buttonGroupSlot = {
          DefaultButtonGroup(
            primaryButton = primaryButton,
            secondaryButton = secondaryButton,
            tertiaryMarketButtonData = ternaryButton
          )
        },
        modifier = dialogClickModifier.testTag(MARKET_DIALOG_BODY_TEST_TAG)
      )
    }
  }

  /**
   * Wraps this [MarketDialogBody] in a [DialogModal].
   */
  fun asDialogModal(): DialogModal<MarketDialogBody> = DialogModal(this, renderingName)

  /**
   * Both layout branches apply this tag, so tests can find the dialog whether or not a close
   * button is shown.
   */
  companion object {
    /**
     * A test tag that marks the dialog with the value [MARKET_DIALOG_BODY_TEST_TAG]
     */
    const val MARKET_DIALOG_BODY_TEST_TAG = "MARKET_DIALOG_BODY_TEST_TAG"
  }
}
