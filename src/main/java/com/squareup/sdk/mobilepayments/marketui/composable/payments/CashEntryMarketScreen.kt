/*
 * Collects the cash a buyer hands over for a payment and checks it against the amount due before
 * the payment is completed. The factory hands each screen to the container, which applies locale
 * and themes; the stateful content then keeps the typed text and an error flag, and the
 * hoisted-state content builds a money formatter and lays out the header and the form. The form
 * re-parses the text into cents on every recomposition to work out change, shortfall and five-cent
 * rounding. Errors appear only after the complete button sets the flag, and any accepted edit
 * clears it again.
 */
package com.squareup.sdk.mobilepayments.marketui.composable.payments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import com.squareup.market.workflow.marketScreenComposableFactory
import com.squareup.money.MoneyFormatter
import com.squareup.money.MoneyLocaleFormatter
import com.squareup.protos.wire.connect.v2.common.Currency
import com.squareup.protos.wire.connect.v2.common.Money
import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.sdk.mobilepayments.marketui.style.GenericStyleSheet
import com.squareup.sdk.mobilepayments.marketui.style.genericMarketTheme
import com.squareup.sdk.mobilepayments.marketui.style.withSafeDrawingInsetsPadding
import com.squareup.sdk.mobilepayments.marketui.style.payments.CashEntryStyleSheet
import com.squareup.sdk.mobilepayments.marketui.style.payments.cashEntryTheme
import com.squareup.sdk.mobilepayments.shared.toCommonMoney
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen.CashEntryScreen
import com.squareup.textdata.TextData
import com.squareup.ui.market.components.Accessory
import com.squareup.ui.market.components.MarketAccessory
import com.squareup.ui.market.components.MarketButton
import com.squareup.ui.market.components.MarketFieldContainer
import com.squareup.ui.market.components.MarketHeader
import com.squareup.ui.market.components.MarketLabel
import com.squareup.ui.market.components.MarketPill
import com.squareup.ui.market.components.MarketTextField
import com.squareup.ui.market.core.components.properties.Header
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.MarketThemes
import com.squareup.ui.market.core.theme.defaultTheme
import com.squareup.ui.market.core.theme.stylesheet
import com.squareup.ui.market.dimension.toComposeDp
import com.squareup.ui.market.graphics.invoke
import com.squareup.ui.market.icons.MarketIcon
import com.squareup.ui.market.icons.MarketIcons
import com.squareup.ui.market.layout.asComposePaddingValues
import com.squareup.ui.market.text.TextValue
import com.squareup.ui.market.text.evaluate
import com.squareup.ui.market.text.phrase
import com.squareup.ui.preview.data.preview.PreviewMarketThemes
import com.squareup.workflow1.ui.compose.ScreenComposableFactory
import java.math.BigDecimal
import java.util.Locale

/**
 * Renders the form with rounding active and no disclaimer. 10099 minor units is shown as $100.99.
 */
@Preview(
 name = "CashEntry",
 showBackground = true
)
@Composable
public fun CashEntryPreview() {
 PreviewMarketThemes(
  defaultTheme(),
  genericMarketTheme,
  cashEntryTheme
 ) {
  CashEntryMarketScreenContent(
   screen = MobilePaymentsSdkScreen.CashEntryScreen(
    amountDue = Money(10099L, Currency.USD),
    roundingActive = true,
    amountWasRounded = false,
    onCompletePayment = {},
    cancel = MobilePaymentsSdkScreen.CancelScreen {},
    buyerLocale = Locale.US
   ),
  )
 }
}

/**
 * Differs from the preview above only in amountWasRounded being true, so the five-cent rounding
 * disclaimer appears under the amount.
 */
@Preview(
 name = "CashEntryWithRounding",
 showBackground = true
)
@Composable
public fun CashEntryWithRoundingPreview() {
 PreviewMarketThemes(
  defaultTheme(),
  genericMarketTheme,
  cashEntryTheme
 ) {
  CashEntryMarketScreenContent(
   screen = MobilePaymentsSdkScreen.CashEntryScreen(
    amountDue = Money(10099L, Currency.USD),
    roundingActive = true,
    amountWasRounded = true,
    onCompletePayment = {},
    cancel = MobilePaymentsSdkScreen.CancelScreen {},
    buyerLocale = Locale.US
   ),
  )
 }
}

/**
 * Moves the decimal point between the two-decimal text in the field and the whole minor units
 * stored in Money.
 */
private const val CENTS_IN_A_DOLLAR = 100
/**
 * Rounding step in minor units, used both for the modulo check and as the increment quoted in the
 * disclaimer.
 */
private const val FIVE_CENTS = 5L
/**
 * Caps the digits a buyer can enter; ten digits reach at most 99999999.99, well within Long range
 * when parsed.
 */
private const val MAX_DIGITS = 10

/**
 * Factory that registers the CashEntryScreen composable content.
 */
public val CashEntryScreenFactory: ScreenComposableFactory<CashEntryScreen> =
 marketScreenComposableFactory { CashEntryMarketScreenContainer(it) }

// Applies the buyer locale and the themes used by the cash entry screen
@Composable
public fun CashEntryMarketScreenContainer(screen: CashEntryScreen) {
 WithLocale(locale = screen.buyerLocale) {
  MarketThemes(
   genericMarketTheme,
   cashEntryTheme
  ) {
   CashEntryMarketScreenContent(
    screen = screen,
   )
  }
 }
}

// Screen composable holding the cash amount and error state
@Composable
public fun CashEntryMarketScreenContent(screen: CashEntryScreen) {
 // Held with remember, so the text and error flag last only while this composable stays in
 // composition; a fresh composition starts with an empty field and no error.
 val cashAmount = remember { mutableStateOf(TextFieldValue("")) }
 val showError = remember { mutableStateOf(false) }

 CashEntryMarketScreenContent(
  screen = screen,
  cashAmount = cashAmount.value,
  onCashAmountChange = { cashAmount.value = it },
  showError = showError.value,
  onShowErrorChange = { showError.value = it }
 )
}

// Screen composable with hoisted state
@Composable
public fun CashEntryMarketScreenContent(
 screen: CashEntryScreen,
 cashAmount: TextFieldValue,
 onCashAmountChange: (TextFieldValue) -> Unit,
 showError: Boolean,
 onShowErrorChange: (Boolean) -> Unit
) {
 val stylesheet = MarketContext.stylesheet<GenericStyleSheet>()
 // Keyed on screen so the lambda is rebuilt when a new screen arrives, and it reads buyerLocale on
 // each call rather than capturing it once.
 val buyerLocaleProvider = remember(screen) { { screen.buyerLocale } }
 // Rebuilt on every recomposition; it formats the amount due, the change pill, the error text and
 // the disclaimer in the buyer locale.
 val formatter = MoneyFormatter(buyerLocaleProvider, MoneyLocaleFormatter())

 Column(
  modifier = Modifier
   .fillMaxSize()
   .background(stylesheet.backgroundSurfaceColor)
   .withSafeDrawingInsetsPadding(),
  horizontalAlignment = Alignment.CenterHorizontally
 ) {
  CashEntryScreenHeader(
   onCancel = screen.cancel.onCancel
  )
  CashEntryForm(
   amountDue = screen.amountDue,
   roundingActive = screen.roundingActive,
   amountWasRounded = screen.amountWasRounded,
   onCompletePayment = screen.onCompletePayment,
   moneyFormatter = formatter,
   cashAmount = cashAmount,
   onCashAmountChange = onCashAmountChange,
   showError = showError,
   onShowErrorChange = onShowErrorChange
  )
 }
}

@Composable
public fun CashEntryScreenHeader(
 onCancel: () -> Unit
) {
 val cashSheet = MarketContext.stylesheet<CashEntryStyleSheet>()
 val genericSheet = MarketContext.stylesheet<GenericStyleSheet>()
 // The title is empty, so the header shows only a back arrow, and tapping it runs the screen's
 // cancel callback.
 MarketHeader(
  modifier = Modifier
   .fillMaxWidth()
   .padding(cashSheet.cashHeaderPadding.asComposePaddingValues()),
  leadingAccessory = MarketHeader.LeadingAccessory.IconButton(
   icon = MarketIcons.arrowLeft(),
   contentDescription = stringResource(R.string.market_header_navigation_back_content_description),
   onClick = onCancel
  ),
  title = "",
  titleLayoutMode = Header.TitleLayoutMode.COMPACT,
  style = genericSheet.headerStyle,
 )
}

@Composable
public fun CashEntryAmountHeader(
 amountDue: Money,
 amountWasRounded: Boolean,
 moneyFormatter: MoneyFormatter
) {
 val cashSheet = MarketContext.stylesheet<CashEntryStyleSheet>()

 Column(
  modifier = Modifier
   .fillMaxWidth()
   .padding(cashSheet.amountHeaderPadding.asComposePaddingValues()),
  horizontalAlignment = Alignment.Start,
 ) {
  // amountDue is converted to the common Money type before formatting.
  MarketLabel(
   text = moneyFormatter.format(amountDue.toCommonMoney()),
   textStyle = cashSheet.amountTextStyle
  )

  // Only a rounded amount due gets the disclaimer; roundingActive alone does not show it.
  if (amountWasRounded) {
   Spacer(modifier = Modifier.height(cashSheet.amountToDisclaimerSpacing.toComposeDp()))
   CashRoundingDisclaimer(
    currency = amountDue.currency,
    formatter = moneyFormatter
   )
  }
 }
}

@Composable
private fun CashRoundingDisclaimer(currency: Currency, formatter: MoneyFormatter) {
 val sheet = MarketContext.stylesheet<CashEntryStyleSheet>()
 val disclaimer = stringResource(R.string.mpsdk_cash_rounding_disclaimer)
 val context = LocalContext.current

 MarketLabel(
  text = TextValue(
   disclaimer.phrase(context) {
    // The quoted increment is five minor units of the amount due's currency, e.g. $0.05 for USD,
    // and it is substituted for the "amount" placeholder.
    val roundingIncrement = Money(FIVE_CENTS, currency)
    with("amount", AnnotatedString(formatter.format(roundingIncrement.toCommonMoney())))
   }
  ),
  textStyle = sheet.cashRoundingDisclaimerStyle
 )
}

@Composable
public fun CashEntryForm(
 amountDue: Money,
 roundingActive: Boolean,
 amountWasRounded: Boolean,
 onCompletePayment: (Money) -> Unit,
 moneyFormatter: MoneyFormatter,
 cashAmount: TextFieldValue,
 onCashAmountChange: (TextFieldValue) -> Unit,
 showError: Boolean,
 onShowErrorChange: (Boolean) -> Unit
) {
 val stylesheet = MarketContext.stylesheet<GenericStyleSheet>()
 val cashSheet = MarketContext.stylesheet<CashEntryStyleSheet>()
 // Assumes the two-decimal text that formatInput produces, e.g. "110.00" parses to 11000 cents.
 val cashAmountInCents = parseAmountInCents(cashAmount.text)
 // Null unless the cash exceeds the amount due, e.g. 11000 - 10099 = 901, shown as $9.01 change;
 // an exact or short amount gives no pill.
 val changeDueInCents = (cashAmountInCents - amountDue.amount).takeIf { it > 0 }
 val cashIsLessThanAmountDue = cashAmountInCents < amountDue.amount
 // With rounding active, 10099 % 5 = 4, so $100.99 is rejected, while $101.00 passes.
 val cashAmountNotRounded = roundingActive && cashAmountInCents % FIVE_CENTS != 0L
 // The branches are checked in order, so an empty field reports only the empty error, and the
 // rounding error shows only once the amount covers the total. Every branch needs showError, so
 // nothing shows while typing.
 val errorMessage = when {
  showError && cashAmount.text.isEmpty() -> {
   stringResource(R.string.mpsdk_enter_cash_amount_error_message)
  }

  showError && cashIsLessThanAmountDue -> {
   TextData.PhraseModel(
    R.string.mpsdk_enter_minimum_cash_amount_error_message,
    "amount" to TextData.FixedText(moneyFormatter.format(amountDue.toCommonMoney()))
   ).evaluate()
  }

  showError && cashAmountNotRounded -> {
   stringResource(R.string.mpsdk_cash_amount_must_be_rounded_error_message)
  }

  else -> null
 }

 Column(
  modifier = Modifier
   .widthIn(max = stylesheet.maxLayoutWidth.toComposeDp())
   .padding(
    horizontal = cashSheet.cashEntryFormPadding.toComposeDp()
   ),
  verticalArrangement = Arrangement.spacedBy(cashSheet.cashEntryFormVerticalSpacing.toComposeDp()),
  horizontalAlignment = Alignment.CenterHorizontally
 ) {
  CashEntryAmountHeader(
   amountDue = amountDue,
   amountWasRounded = amountWasRounded,
   moneyFormatter = moneyFormatter
  )

  // The change pill is hidden while the cash fails the rounding rule, even if it exceeds the
  // amount due.
  changeDueInCents?.takeIf { !cashAmountNotRounded }?.let { changeDue ->
   MarketPill(
    content = TextData.PhraseModel(
     R.string.mpsdk_change_back_text,
     "amount" to TextData.FixedText(moneyFormatter.format(Money(changeDue, amountDue.currency).toCommonMoney()))
    ).evaluate(),
    style = cashSheet.changeBackPillStyle
   )
  }

  val currencyMarketIcon = amountDue.currency.getCurrencyMarketIcon()
  MarketFieldContainer(errorMessage = errorMessage) {
   // Focus on the cash amount input when the screen is loaded
   val focusRequester = remember { FocusRequester() }
   MarketTextField(
    label = stringResource(R.string.mpsdk_cash_amount_label),
    value = cashAmount,
    modifier = Modifier
     .fillMaxWidth()
     .focusRequester(focusRequester),
    onValueChange = { newValue ->
     val filtered = newValue.text.filter { it.isDigit() }
     if (filtered.length <= MAX_DIGITS) {
      // The old formatted text already holds a dot, so keeping only digits re-shifts the value.
      // Typing 5 after "12.34" gives "12345", shown as "123.45". A backspace gives "123", shown as
      // "1.23". The cursor is forced to the end. Input past MAX_DIGITS is dropped and the old
      // value stays.
      onCashAmountChange(
       TextFieldValue(
        text = formatInput(filtered),
        selection = TextRange(formatInput(filtered).length)
       )
      )
      // An accepted edit hides any error until the button is pressed again.
      onShowErrorChange(false)
     }
    },
    keyboardOptions = KeyboardOptions(
     keyboardType = KeyboardType.Number,
    ),
    isError = errorMessage != null,
    trailingAccessory = {
     MarketAccessory(
      Accessory.IconOnly(currencyMarketIcon),
      null,
      style = cashSheet.currencyStyle
     )
    },
   )

   // Keyed on Unit, so it runs once when it enters composition. It comes after the field so the
   // requester is already attached when focus is requested.
   LaunchedEffect(Unit) {
    focusRequester.requestFocus()
   }
  }

  // isLoading is fixed to false, so the button never shows a loading state.
  MarketButton(
   label = stringResource(R.string.mpsdk_complete_payment_button_text),
   modifier = Modifier.fillMaxWidth(),
   isLoading = false,
   onClick = {
    if (cashAmount.text.isEmpty() || cashIsLessThanAmountDue || cashAmountNotRounded) {
     // Uses the same three checks as the error message, so pressing with bad input shows the
     // matching error instead of completing.
     onShowErrorChange(true)
    } else {
     // The amount passed on is the entered cash in minor units, not the amount due, so change can
     // be worked out from it.
     onCompletePayment(
      Money(
       cashAmountInCents,
       amountDue.currency
      )
     )
    }
   },
   style = cashSheet.completePaymentButtonStyle
  )
 }
}

@Composable
private fun Currency.getCurrencyMarketIcon(): MarketIcon {
 return when (this) {
  Currency.USD -> MarketIcons.signDollar
  Currency.CAD -> MarketIcons.signDollar
  Currency.EUR -> MarketIcons.signEur
  Currency.GBP -> MarketIcons.signGbp
  Currency.JPY -> MarketIcons.signJpy
  else -> MarketIcons.signDollar // Default to dollar for other currencies
 }
}

/**
 * Empty or non-numeric text yields 0. toLong drops any digits past two decimals, e.g. "1.239"
 * becomes 123.
 */
public fun parseAmountInCents(input: String): Long {
 return input.toBigDecimalOrNull()
  ?.multiply(BigDecimal.valueOf(CENTS_IN_A_DOLLAR.toLong()))
  ?.toLong() ?: 0L
}

// Turns a string of digits into a dollars and cents amount, e.g. "1234" -> "12.34"
private fun formatInput(input: String): String {
 // An empty digit string keeps the field empty, which the form treats as missing input. After a
 // backspace from "0.05", however, the digits "00" give "0.00", not an empty field.
 if (input.isEmpty()) return ""

 val cents = input.toLongOrNull() ?: 0L
 val dollars = cents / CENTS_IN_A_DOLLAR
 val remainingCents = cents % CENTS_IN_A_DOLLAR

 // Leading zeros drop out through the Long parse, and the cents are padded. "5" becomes 0 and 5,
 // shown as "0.05". "0012" becomes "0.12".
 return "$dollars.${remainingCents.toString().padStart(2, '0')}"
}
