/*
 * Runs the refund engine as a child workflow and turns each engine rendering into a screen
 * localized for the buyer. Each engine output is logged by its class name and then passed up to
 * the parent unchanged. Before choosing a screen, one shared pass over the props computes the
 * summed refund total and the list of brands and last fours. While a PIN is being entered, a pin
 * pad workflow is rendered as a second child, and its outputs go to handlers carried on the
 * current engine rendering. The class keeps no state of its own, so all refund progress lives in
 * the child workflows.
 */
package com.squareup.sdk.mobilepayments.refund.ui

import com.squareup.cardreader.CardInfo
import com.squareup.cardreaders.CardreadersFilters
import com.squareup.container.PosLayering.Companion.MARKET_DIALOG
import com.squareup.dagger.LoggedInScope
import com.squareup.money.MoneyLocaleFormatter
import com.squareup.money.MoneyLocaleFormatter.Mode.DEFAULT
import com.squareup.pinpad.dialog.PinPadOutput.PinCanceled
import com.squareup.pinpad.dialog.PinPadOutput.PinCleared
import com.squareup.pinpad.dialog.PinPadOutput.PinDigitEntered
import com.squareup.pinpad.dialog.PinPadOutput.PinFocusLost
import com.squareup.pinpad.dialog.PinPadOutput.PinSkipped
import com.squareup.pinpad.dialog.PinPadOutput.PinSubmitted
import com.squareup.pinpad.dialog.PinPadProps
import com.squareup.pinpad.dialog.PinPadScreen
import com.squareup.pinpad.dialog.PinPadWorkflow
import com.squareup.pinpad.dialog.PinTransactionDetails
import com.squareup.protos.wire.connect.v2.common.Money
import com.squareup.sdk.mobilepayments.analytics.MobilePaymentsSdkAnalytics
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngine
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineOutput
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineProperties
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.AccountSelectionInProgress
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.ApplicationSelectionInProgress
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.CollectingRefundData
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.FetchingEncryptionKey
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.ProcessingRefund
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.ReadyForSwipe
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.RefundDataCollected
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.RefundFailed
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.RefundPinEntryInProgress
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.RemoveStaleDipAfterPreviousRefund
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.RetryableErrorRendering
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.StartingCardPresentRefund
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineRendering.SuccessfulRefund
import com.squareup.sdk.mobilepayments.shared.toCommonMoney
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.PinEntryScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.SelectionScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.StatusScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.StatusScreen.Glyph.APPROVED
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.StatusScreen.Glyph.ERROR
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.StatusScreen.Glyph.LOADING
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.StatusScreen.Glyph.TRY_AGAIN
import com.squareup.sdk.mobilepayments.shared.ui.formattedBrandAndLast4
import com.squareup.sdk.mobilepayments.shared.ui.humanReadableName
import com.squareup.sdk.mobilepayments.shared.ui.localized
import com.squareup.sdk.mobilepayments.shared.ui.toLocalizedAccounts
import com.squareup.textdata.TextData
import com.squareup.textdata.TextData.PhraseModel
import com.squareup.textdata.TextData.ResourceString
import com.squareup.textdata.asTextData
import com.squareup.util.nullIfEmpty
import com.squareup.workflow.pos.legacyShallowUnwrap
import com.squareup.workflow1.StatelessWorkflow
import com.squareup.workflow1.action

import dev.zacsweers.metro.ContributesBinding
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import dev.zacsweers.metro.binding

/**
 * Handles [RefundEngine]'s [RefundEngineOutput] and maps its renderings to [MobilePaymentsSdkScreen]s.
 */
@SingleIn(LoggedInScope::class)
@ContributesBinding(LoggedInScope::class, binding<RefundUiWorkflow>())
class RealRefundUiWorkflow
/**
 * Metro provides the four collaborators, and the class is bound as RefundUiWorkflow with a single
 * instance per LoggedInScope.
 */
@Inject constructor(
  private val refundEngine: RefundEngine,
  private val pinPadWorkflow: PinPadWorkflow,
  private val analytics: MobilePaymentsSdkAnalytics,
  private val moneyFormatter: MoneyLocaleFormatter
) : StatelessWorkflow<RefundEngineProperties, RefundEngineOutput, MobilePaymentsSdkScreen>(),
  RefundUiWorkflow {

  // Each render pass renders the engine and then maps its current rendering to a screen, so the
  // screen always matches the engine's latest state.
  override fun render(
    renderProps: RefundEngineProperties,
    context: RenderContext<RefundEngineProperties, RefundEngineOutput>
  ): MobilePaymentsSdkScreen {
    // The fixed key REFUND_UI_WORKFLOW_KEY keeps the engine child's identity, and so its state,
    // the same across render passes.
    return context.renderChild(
      child = refundEngine,
      props = renderProps,
      key = REFUND_UI_WORKFLOW_KEY,
      handler = { engineOutput ->
        val engineOutputLabel = engineOutput.javaClass.simpleName
        analytics.logEvent(RefundUiWorkflowLogEvent.RefundEngineOutputEvent(engineOutputLabel))
        action("on-refund-engine-output") {
          // The output is forwarded as is, so this workflow emits exactly the outputs the engine
          // emits, each one after its analytics event.
          setOutput(engineOutput)
        }
      }
    ).toMobilePaymentsSdkScreen(context, renderProps)
  }

  // Each branch of the when below returns its own screen. The values computed before it are shared
  // by several branches, even though some branches ignore them.
  private fun RefundEngineRendering.toMobilePaymentsSdkScreen(
    context: RenderContext<RefundEngineProperties, RefundEngineOutput>,
    props: RefundEngineProperties
  ): MobilePaymentsSdkScreen {
    val buyerLocale = props.buyerLocale

    // Converts the wire Money to the common money type and formats it for the buyer locale in
    // DEFAULT mode.
    fun Money.toFormattedString(): String {
      return moneyFormatter.format(this.toCommonMoney(), buyerLocale, DEFAULT)
    }

    // The amounts of all refunds in apiParams are added together, so refunds of 500 and 250 give a
    // totalAmount of 750.
    val totalAmount =
      props.apiParams.sumOf { parameters -> parameters.amountMoney.amount }

    // The currency is taken from the first entry only, and an empty apiParams list throws at the
    // index.
    val totalRefundMoney = Money(totalAmount, props.apiParams[0].amountMoney.currency)
    // Used by the ProcessingRefund, SuccessfulRefund and RefundFailed screens, and as the fallback
    // amount for RetryableErrorRendering.
    val formattedTotalAmount = totalRefundMoney.toFormattedString()

    // Only refunds with a known card brand are listed.
    val brandAndLastFours =
      props.apiParams
        .mapNotNull { parameters ->
          parameters.brand?.let { brand -> parameters to brand }
        }
        .nullIfEmpty()
        ?.map { (parameters, brand) ->
          formattedBrandAndLast4(brand, parameters.lastFourDigits ?: "", buyerLocale)
        }?.let { TextData.ListTextModel(values = it) }

    when (this) {
      is CollectingRefundData -> {
        // Shows only the current refund's amount, not the summed total.
        return StatusScreen.GenericStatusScreen(
          title = localized(ResourceString(R.string.mpsdk_processing_refund), buyerLocale),
          message = localized(ResourceString(R.string.mpsdk_collecting_refund), buyerLocale),
          glyph = LOADING,
          amount = currentRefund.amountMoney.toFormattedString(),
          buyerLocale = buyerLocale
        )
      }
      is ProcessingRefund -> {
        // If any refund has a brand, the message names the brand and last-four list. Otherwise it
        // falls back to the same text as the title.
        val message =
          brandAndLastFours?.let { brandAndLastFour ->
            localized(
              PhraseModel(
                phraseRes = R.string.mpsdk_authorizing_with_last_four,
                parameters = mapOf("last_four" to brandAndLastFour)
              ),
              buyerLocale
            )
          } ?: localized(ResourceString(R.string.mpsdk_processing_refund), buyerLocale)

        return StatusScreen.GenericStatusScreen(
          title = localized(ResourceString(R.string.mpsdk_processing_refund), buyerLocale),
          message = message,
          glyph = LOADING,
          amount = formattedTotalAmount,
          buyerLocale = buyerLocale
        )
      }
      is RefundDataCollected -> {
        return StatusScreen.GenericStatusScreen(
          title = localized(ResourceString(R.string.mpsdk_preparing_refund), buyerLocale),
          message = localized(ResourceString(R.string.mpsdk_refund_data_collected), buyerLocale),
          glyph = LOADING,
          amount = currentRefund.amountMoney.toFormattedString(),
          buyerLocale = buyerLocale
        )
      }
      is ReadyForSwipe -> {
        // The swipe attempt count is placed into the phrase under COUNT_KEY. For example, attempts
        // = 2 fills the count placeholder with "2".
        return StatusScreen.GenericStatusScreen(
          title = localized(ResourceString(R.string.mpsdk_swipe_prompt), buyerLocale),
          message = localized(
            PhraseModel(
              phraseRes = R.string.mpsdk_swipe_attempts,
              parameters = mapOf(COUNT_KEY to attempts.toString().asTextData())
            ),
            buyerLocale
          ),
          cancel = MobilePaymentsSdkScreen.Cancel(
            localized(ResourceString(R.string.mpsdk_cancel_refund), buyerLocale),
            cancelHandler
          ),
          glyph = TRY_AGAIN,
          amount = currentRefund.amountMoney.toFormattedString(),
          buyerLocale = buyerLocale
        )
      }
      is SuccessfulRefund -> {
        // This screen has no cancel action, and its message is empty when no refund has a brand.
        return StatusScreen.GenericStatusScreen(
          title = localized(ResourceString(R.string.mpsdk_refund_approved), buyerLocale),
          message = brandAndLastFours ?: TextData.empty,
          cancel = null,
          glyph = APPROVED,
          amount = formattedTotalAmount,
          buyerLocale = buyerLocale
        )
      }
      is RefundFailed -> {
        // toSubtitle turns the failure reason into a text model, which is localized below. The
        // title is always the fatal-error text.
        val message = toSubtitle(this.reason)
        return StatusScreen.GenericStatusScreen(
          title = localized(ResourceString(R.string.mpsdk_fatal_error), buyerLocale),
          message = localized(message, buyerLocale),
          cancel = MobilePaymentsSdkScreen.Cancel(
            localized(ResourceString(R.string.mpsdk_cancel_refund), buyerLocale),
            cancelHandler
          ),
          glyph = ERROR,
          amount = formattedTotalAmount,
          buyerLocale = buyerLocale
        )
      }
      is RetryableErrorRendering -> {
        // toTitleAndSubtitle gives a title and an optional subtitle. A null subtitle leaves the
        // message empty.
        val (baseTitle, subtitle) = toTitleAndSubtitle(this.reason)

        // The retry button appears only when the rendering has a retryHandler. The amount uses the
        // current refund when there is one, and otherwise the summed total.
        return StatusScreen.GenericStatusScreen(
          title = localized(baseTitle, buyerLocale),
          message = subtitle?.let { localized(it, buyerLocale) } ?: TextData.empty,
          retry = retryHandler?.let { retry ->
            StatusScreen.Retry(
              label = localized(ResourceString(R.string.mpsdk_retry_refund), buyerLocale),
              retryHandler = retry
            )
          },
          cancel = MobilePaymentsSdkScreen.Cancel(
            localized(ResourceString(R.string.mpsdk_cancel_refund), buyerLocale),
            cancelHandler
          ),
          glyph = TRY_AGAIN,
          amount = currentRefund?.amountMoney?.toFormattedString() ?: formattedTotalAmount,
          buyerLocale = buyerLocale
        )
      }
      is StartingCardPresentRefund -> {
        // Readiness for either an EMV dip or an EMV tap counts as ready.
        val readyForTap = CardreadersFilters.isReady(latestReadiness.emvDipReady) ||
          CardreadersFilters.isReady(latestReadiness.emvTapReady)

        // When ready, the title asks for a tap or insert of the named card and the subtitle says
        // contactless is on. Otherwise the title says the reader is disconnected and the subtitle
        // asks to reconnect it to refund that card.
        val (baseTitle, subtitle) = if (readyForTap) {
          PhraseModel(
            R.string.mpsdk_tap_or_insert_brand_and_last_four,
            parameters = mapOf(
              "brand" to currentRefund.brand!!.humanReadableName(buyerLocale).asTextData(),
              "last_four" to currentRefund.lastFourDigits.toString().asTextData()
            )
          ) to ResourceString(R.string.mpsdk_contactless_is_enabled)
        } else {
          // Both branches require currentRefund.brand to be non-null, because the !! throws
          // otherwise.
          ResourceString(R.string.mpsdk_reader_disconnected) to PhraseModel(
            R.string.mpsdk_reconnect_reader_to_continue_refund,
            parameters = mapOf(
              "brand" to currentRefund.brand!!.humanReadableName(buyerLocale).asTextData(),
              "last_four" to currentRefund.lastFourDigits.toString().asTextData()
            )
          )
        }

        // The refund amount is a PhraseModel filled with the current refund's formatted amount,
        // and it is not localized here, unlike the title and subtitle.
        return MobilePaymentsSdkScreen.CardPresentRefundPromptScreen(
          title = localized(baseTitle, buyerLocale),
          subtitle = localized(subtitle, buyerLocale),
          cancel = MobilePaymentsSdkScreen.Cancel(
            localized(ResourceString(R.string.mpsdk_cancel_refund), buyerLocale),
            cancelHandler
          ),
          refundAmountTdl = PhraseModel(
            R.string.mpsdk_refund_amount,
            parameters = mapOf("amount" to currentRefund.amountMoney.toFormattedString().asTextData())
          ),
          readyForTap = readyForTap,
          buyerLocale = buyerLocale
        )
      }
      is RemoveStaleDipAfterPreviousRefund -> {
        // Asks the buyer to remove the card left in the reader by the previous refund, showing
        // that refund's card and amount with the approved glyph.
        return StatusScreen.GenericStatusScreen(
          title = localized(ResourceString(R.string.mpsdk_please_remove_card), buyerLocale),
          message = formattedBrandAndLast4(previousRefund.brand, previousRefund.lastFourDigits ?: "", buyerLocale),
          glyph = APPROVED,
          amount = previousRefund.amountMoney.toFormattedString(),
          buyerLocale = buyerLocale
        )
      }
      is FetchingEncryptionKey -> {
        // Works like the swipe screen: the key-fetch attempt count fills the COUNT_KEY
        // placeholder, and the loading glyph is shown.
        return StatusScreen.GenericStatusScreen(
          title = localized(ResourceString(R.string.mpsdk_ebt_key_fetch), buyerLocale),
          message = localized(
            PhraseModel(
              phraseRes = R.string.mpsdk_ebt_key_fetch_attempts,
              parameters = mapOf(COUNT_KEY to attempts.toString().asTextData())
            ),
            buyerLocale
          ),
          cancel = MobilePaymentsSdkScreen.Cancel(
            localized(ResourceString(R.string.mpsdk_cancel_refund), buyerLocale),
            cancelHandler
          ),
          glyph = LOADING,
          amount = currentRefund.amountMoney.toFormattedString(),
          buyerLocale = buyerLocale
        )
      }
      is AccountSelectionInProgress -> {
        // The tapped row's index goes straight to the rendering's selectionHandler. The cancel
        // action has an empty label.
        return SelectionScreen(
          values = accounts.toLocalizedAccounts(buyerLocale),
          valueHandler = { index -> selectionHandler(index) },
          cancel = MobilePaymentsSdkScreen.Cancel(TextData.empty, cancelHandler),
          buyerLocale = buyerLocale
        )
      }
      is ApplicationSelectionInProgress -> {
        // Each application is shown as plain text in its list order, so the index passed to
        // selectionHandler matches its position.
        return SelectionScreen(
          values = applications.map { application -> application.asTextData() },
          valueHandler = { index -> selectionHandler(index) },
          cancel = MobilePaymentsSdkScreen.Cancel(TextData.empty, cancelHandler),
          buyerLocale = buyerLocale
        )
      }
      is RefundPinEntryInProgress -> {
        // The pin pad shows the summed total across all refunds, not only the current refund.
        val pinTransactionDetails = totalRefundMoney.toCommonMoney().let(PinTransactionDetails::Refund)
        val cardTitle = CardInfo.toTitle(cardInfo)
        // The pin pad's skip option, final-attempt flag and retry flag all come from the engine
        // rendering.
        val pinPadProps = PinPadProps(pinTransactionDetails, cardTitle, canSkipPinEntry, finalPinAttempt, isRetry)

        // The pin pad is rendered without a key, so only one pin pad child can exist in each
        // render pass.
        val pinPadScreen =
          context.renderChild(pinPadWorkflow, pinPadProps) { pinPadOutput ->
            val pinPadOutputLabel = pinPadOutput.javaClass.simpleName
            // Each pin pad output is logged by its class name before it is handled.
            analytics.logEvent(RefundUiWorkflowLogEvent.PinPadOutputEvent(pinPadOutputLabel))
            // The when covers every pin pad output, so a new output type must be added here.
            action("on-pin-pad-output") {
              // The handlers come from the RefundPinEntryInProgress that was current when this pin
              // pad was rendered.
              when (pinPadOutput) {
                is PinDigitEntered -> {
                  this@toMobilePaymentsSdkScreen.digitHandler(pinPadOutput.digit)
                }
                // Both an explicit cancel and a loss of focus cancel the refund.
                PinCanceled, PinFocusLost -> {
                  this@toMobilePaymentsSdkScreen.cancelHandler()
                }
                // Submitting passes no PIN value. The digits were already delivered one at a time
                // through digitHandler.
                PinSubmitted -> {
                  this@toMobilePaymentsSdkScreen.submitHandler()
                }
                PinSkipped -> {
                  error("Should not be able to skip pin entry")
                }
                PinCleared -> {
                  // Clearing goes to the rendering's clearHandler, so the engine is told to clear
                  // its entered digits.
                  this@toMobilePaymentsSdkScreen.clearHandler()
                }
              }
            }
          }[MARKET_DIALOG]!!.legacyShallowUnwrap() as PinPadScreen

        // The pin pad is taken from the MARKET_DIALOG layer of its rendering; the !! and the cast
        // throw if that layer is missing or holds a different screen. It is then wrapped with a
        // refund-cancel action that uses the same cancelHandler as PinCanceled.
        return PinEntryScreen(
          pinPadScreen,
          cancel = MobilePaymentsSdkScreen.Cancel(
            localized(ResourceString(R.string.mpsdk_cancel_refund), buyerLocale),
            cancelHandler
          ),
          buyerLocale = buyerLocale
        )
      }
    }
  }

  companion object {
    /**
     * The placeholder name shared by the swipe-attempt and key-fetch-attempt phrases.
     */
    const val COUNT_KEY = "count"
    /**
     * The key for the engine child in render, which keeps that child the same across passes.
     */
    const val REFUND_UI_WORKFLOW_KEY = "render-refund-ui-workflow"
  }
}
