/*
 * Exercises Market overlays shown through PosWorkflowRendering. The tests cover dialog modals over
 * a body, a dialog shown as a plain Android dialog, validation of dialog buttons, sheets shown
 * from code mixed with sheets from the stack, re-keyed overlay animation, and mapping a full
 * modal. The stack-driven tests keep the MarketStack in a mutableStateOf, so assigning a new stack
 * recomposes the rendering. Taps and dismissals append to the shared taps list, so one assertion
 * checks both which callbacks ran and in what order. Where exit animations matter, the main
 * clock's auto advance is turned off and time is advanced by hand.
 */
package com.squareup.container.marketoverlay

import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.squareup.container.inversion.MarketStack
import com.squareup.market.workflow.PosWorkflowRendering
import com.squareup.ui.market.compose.overlays.ComposeOverlay
import com.squareup.ui.market.compose.overlays.composePartialModalOverlayStyle
import com.squareup.ui.market.components.overlays.ComposeOverlayDynamicSheetHandler
import com.squareup.ui.market.components.overlays.LocalComposeOverlayDynamicSheetHandler
import com.squareup.ui.market.core.components.properties.Button
import com.squareup.ui.market.core.theme.MarketContext
import com.squareup.ui.market.core.theme.marketStylesheet
import com.squareup.ui.market.core.theme.styles.overlays.MarketSoftInputMode.ADJUST_RESIZE
import com.squareup.ui.market.text.TextValue
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.compose.ComposeScreen
import com.squareup.workflow1.ui.compose.LocalWorkflowEnvironment
import kotlinx.coroutines.DisposableHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeMarketOverlaysTest {
  @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

  private data class Body(val text: String) : ComposeScreen {
    @Composable override fun Content() = BasicText(text)
  }

  /**
   * JUnit makes a new test-class instance per test, so each test starts with an empty list.
   */
  private val taps = mutableListOf<String>()

  /**
   * variants[0] goes to the primary Remove button and variants[1] to the secondary Keep button.
   * Building the body with two destructive variants throws, which
   * aDialogBodyTakesAtMostOneDestructiveButton checks.
   */
  private fun removeDialog(vararg variants: Button.Variant) = MarketDialogBody(
    headerTextValue = TextValue("Remove the item?"),
    onBackPress = { taps += "back" },
    renderingName = "remove",
    primaryButtonData = MarketDialogButton(TextValue("Remove"), { taps += "Remove" }, variants[0]),
    secondaryButtonData = MarketDialogButton(TextValue("Keep"), { taps += "Keep" }, variants[1]),
  )

  @Test fun dialogOverABodyIsTaggedTappedAndGoesAfterItsExitAnimation() {
    var stack by mutableStateOf(MarketStack(Body("Cart"), listOf(removeDialog(Button.Variant.DESTRUCTIVE, Button.Variant.NORMAL).asDialogModal())))
    rule.setContent {
      CompositionLocalProvider(LocalWorkflowEnvironment provides ViewEnvironment()) { PosWorkflowRendering(stack) }
    }

    rule.onNodeWithText("Cart").assertExists()
    // The header must be found inside the node tagged top_most_overlay, not just anywhere on
    // screen.
    rule.onNode(hasText("Remove the item?") and hasAnyAncestor(hasTestTag("top_most_overlay"))).assertExists()
    rule.onNodeWithText("Keep").assertExists()
    rule.onNodeWithText("Remove").performClick()
    assertEquals(listOf("Remove"), taps)

    // With auto advance off, the clock moves only when advanceTimeBy is called, so the dialog can
    // be inspected part-way through its exit.
    rule.mainClock.autoAdvance = false
    stack = MarketStack(Body("Cart"), emptyList())
    rule.waitForIdle()
    // 64 ms after the dialog leaves the stack, its text is still present, so it lingers for an
    // exit animation. Two seconds later it is gone, while the top_most_overlay host itself
    // remains.
    rule.mainClock.advanceTimeBy(64)
    rule.onNodeWithText("Remove the item?").assertExists()
    rule.mainClock.advanceTimeBy(2_000)
    rule.onNodeWithText("Remove the item?").assertDoesNotExist()
    rule.onNodeWithTag("top_most_overlay").assertExists()
  }

  @Test fun dialogModalShowsItsBodyInAnAndroidDialog() {
    val dialogModal = removeDialog(Button.Variant.NORMAL, Button.Variant.NORMAL).asDialogModal()
    rule.runOnUiThread {
      // Builds the Android Dialog straight from the modal's dialogFactory and shows it on the UI
      // thread, without PosWorkflowRendering. The Compose finders below still reach the dialog's
      // content.
      dialogModal.dialogFactory.buildDialog(dialogModal, ViewEnvironment(), rule.activity).dialog.show()
    }

    rule.onNodeWithText("Remove the item?").assertExists()
    rule.onNodeWithText("Keep").performClick()
    assertEquals(listOf("Keep"), taps)
  }

  @Test fun aDialogBodyTakesAtMostOneDestructiveButton() {
    val refusal = assertThrows(IllegalArgumentException::class.java) {
      removeDialog(Button.Variant.DESTRUCTIVE, Button.Variant.DESTRUCTIVE)
    }
    assertEquals("Only one button can be marked as destructive.", refusal.message)
  }

  /**
   * The cart screen shows a Tip sheet from code and keeps its handle, then the stack puts a Size
   * sheet on top. Disposing the handle starts Tip leaving, and a tap on the scrim 64 ms later
   * closes Size as well. The expected order in taps shows Tip's dismissal callback ran before
   * Size's close callback, and both sheets are gone after the two-second advance.
   */
  @Test fun aSheetLeavingByItsScrimLetsASheetGoingUnderItGoToo() {
    var tip: DisposableHandle? = null
    val cart = object : ComposeScreen {
      @Composable override fun Content() {
        val sheets = LocalComposeOverlayDynamicSheetHandler.current!!
        // LaunchedEffect(Unit) runs once while this screen stays in composition, so recomposing
        // cart does not show a second Tip.
        LaunchedEffect(Unit) { tip = sheets.showSheet({ BasicText("Tip") }, { taps += "tip gone" }) }
      }
    }
    var stack by mutableStateOf(MarketStack(cart, emptyList()))
    rule.setContent {
      CompositionLocalProvider(LocalWorkflowEnvironment provides ViewEnvironment()) { PosWorkflowRendering(stack) }
    }
    rule.onNodeWithText("Tip").assertExists()
    stack = MarketStack(cart, listOf(SheetModal(Body("Size")) { taps += "size closed" }))
    rule.onNodeWithText("Size").assertExists()

    rule.mainClock.autoAdvance = false
    // runOnIdle runs the dispose on the UI thread after pending composition has settled.
    rule.runOnIdle { tip!!.dispose() }
    rule.mainClock.advanceTimeBy(64)
    // The click at (5, 5) lands on the scrim near the top-left corner rather than on sheet
    // content.
    rule.onRoot().performTouchInput { click(Offset(5f, 5f)) }
    rule.mainClock.advanceTimeBy(2_000)
    assertEquals(listOf("tip gone", "size closed"), taps)
    rule.onNodeWithText("Size").assertDoesNotExist()
    rule.onNodeWithText("Tip").assertDoesNotExist()
  }

  @Test fun sheetsShownFromCodeKeepTheirOrderWhenAStackSheetUnderThemCloses() {
    var sheets: ComposeOverlayDynamicSheetHandler? = null
    val cart = object : ComposeScreen {
      // Captures the handler during composition so the test can call it later from outside
      // composition.
      @Composable override fun Content() { sheets = LocalComposeOverlayDynamicSheetHandler.current }
    }
    var stack by mutableStateOf(MarketStack(cart, listOf(SheetModal(Body("Size")) {})))
    rule.setContent {
      CompositionLocalProvider(LocalWorkflowEnvironment provides ViewEnvironment()) { PosWorkflowRendering(stack) }
    }
    rule.runOnIdle {
      // Tip is shown before Receipt, so Receipt is the later and upper of the two code-shown
      // sheets.
      sheets!!.showSheet({ BasicText("Tip") }, {})
      sheets!!.showSheet({ BasicText("Receipt") }, {})
    }
    stack = MarketStack(cart, emptyList())
    rule.waitForIdle()
    // After the stack's Size sheet closes, Receipt, the last sheet shown, is under
    // top_most_overlay and Tip is not.
    rule.onNode(hasText("Receipt") and hasAnyAncestor(hasTestTag("top_most_overlay"))).assertExists()
    rule.onNode(hasText("Tip") and hasAnyAncestor(hasTestTag("top_most_overlay"))).assertDoesNotExist()
  }

  /**
   * With key 0 the overlay settles at progress 1. Changing the key makes it animate in again, and
   * after waitForIdle it is fully shown once more rather than left hidden.
   */
  @Test fun anOverlayAnimatedUnderANewKeyComesInAgain() {
    var key by mutableStateOf(0)
    var shown = 0f
    rule.setContent {
      // The content lambda stores each progress value it receives in shown, so the assertions read
      // the latest one.
      AnimateOverlay(key, false, composePartialModalOverlayStyle(MarketContext.marketStylesheet()), { progress, style ->
        shown = progress
        ComposeOverlay.SheetOverlay(progress, ADJUST_RESIZE, {}, "sheet", { style }, null)
      }) {}
    }
    rule.waitForIdle()
    assertEquals(1f, shown)
    key = 1
    rule.waitForIdle()
    assertEquals(1f, shown)
  }

  @Test fun aMappedFullModalKeepsItsContainerBackHandlingAndKeyboardMode() {
    val modal = FullModal(Body("Cart"), decorViewId = 7, expectsLegacyBackButtonHandling = true, softInputMode = ADJUST_RESIZE)
    // Mapping replaces only the content. The decor view id, the legacy back flag and the soft
    // input mode carry over unchanged, as the last assertion checks.
    val mapped = modal.map { Body("Cart, 2 items") }
    assertEquals(Body("Cart, 2 items"), mapped.content)
    assertEquals(listOf(7, true, ADJUST_RESIZE), listOf(mapped.decorViewId, mapped.expectsLegacyBackButtonHandling, mapped.softInputMode))
  }
}
