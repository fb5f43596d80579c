/*
 * Robolectric tests, with native graphics, of the Android view that MarketToast.Model builds with
 * the SUCCESS toast style of a default stylesheet. Each test creates a model and a view ref from
 * it, binds the model, and reads the children of the resulting ViewGroup. These are the message
 * TextView, the Dismiss and action Buttons, and an ImageView progress strip whose drawable is
 * drawn into a bitmap so its filled pixels can be counted. Rebinding one ref with fewer buttons is
 * checked too, and so is the rejection of a model with neither onDismiss nor action.
 */
package com.squareup.ui.market.ui.mosaic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.squareup.ui.market.core.components.toasts.Toast
import com.squareup.ui.market.core.components.toasts.ToastType
import com.squareup.ui.market.core.theme.MarketStylesheet
import com.squareup.ui.market.core.theme.SlicingContext
import com.squareup.ui.model.resources.TextModel
import com.squareup.ui.model.resources.toPx
import com.squareup.ui.mosaic.core.Locals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarketToastTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  /**
   * Only the SUCCESS toast style is used, so every colour and size check compares against this one
   * style.
   */
  private val style = SlicingContext().stylesheet(MarketStylesheet::class).toastStyle[ToastType.SUCCESS]

  /**
   * The positional arguments are a Unit first value, the message, progress, the dismiss button
   * flag, onDismiss, action and style. Each model gets a fresh Locals before it is bound.
   */
  private fun model(onDismiss: (() -> Unit)?, action: MarketToast.Action?, progress: Toast.Progress? = null, showDismissButton: Boolean = true) =
    MarketToast.Model(Unit, TextModel { "Saved" }, progress, showDismissButton, onDismiss, action, style).also { it.locals = Locals() }

  /**
   * Buttons in child order, so the assertions check order as well as presence.
   */
  private val ViewGroup.buttonLabels get() = children.filterIsInstance<Button>().map { it.text.toString() }.toList()

  @Test fun showsTheMessageBothButtonsAndTheDeterminateProgress() {
    val clicks = mutableListOf<String>()
    val model = model(
      onDismiss = { clicks += "dismiss" },
      action = MarketToast.Action(TextModel { "Undo" }) { clicks += "undo" },
      progress = Toast.Progress.Determinate(Toast.Fraction(0.375f)),
    )
    // The model is bound before the Android view is read, so the view reflects this model.
    val toast = model.createViewRef(context).apply { bind(model) }.androidView as ViewGroup
    // Measuring at an exact 400 width and then laying out gives each child its real width, which
    // the strip lookup relies on.
    toast.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED)
    toast.layout(0, 0, 400, toast.measuredHeight)

    // Button extends TextView, so excluding Buttons leaves the single message view.
    assertEquals("Saved", toast.children.filterIsInstance<TextView>().single { it !is Button }.text.toString())
    val buttons = toast.children.filterIsInstance<Button>().toList()
    assertEquals(listOf("Dismiss", "Undo"), buttons.map { it.text.toString() })
    buttons.forEach { it.performClick() }
    // Clicking in child order runs onDismiss and then the action, matching the Dismiss-then-Undo
    // order.
    assertEquals(listOf("dismiss", "undo"), clicks)
    // Each button takes the style's label size and colour, background colour and padding.
    val undo = buttons[1]
    // The colour from the style's enabled state, converted by hex to an int, is compared with the
    // button's current text colour.
    assertEquals(style.buttons.label.colors.colorFor(android.R.attr.state_enabled).hex, undo.currentTextColor)
    assertEquals(style.buttons.label.textStyle.fontSize.size.toPx(context), undo.textSize)
    assertEquals(style.buttons.background.colorFor(android.R.attr.state_enabled).hex, (undo.background as ColorDrawable).color)
    // Padding is converted to pixels for this context and truncated to an int, as paddingStart
    // reports it.
    assertEquals(style.buttons.padding.toPx(context).toInt(), undo.paddingStart)

    // The strip spans the toast; its bar, drawn at its own 100-wide size, is filled over 38.
    val bar = toast.children.filterIsInstance<ImageView>().single { it.width == 400 }.drawable
    // The strip is the only ImageView laid out at the full 400 width. Its drawable is drawn at its
    // intrinsic size, not at the view's size.
    val bitmap = Bitmap.createBitmap(bar.intrinsicWidth, bar.intrinsicHeight, Bitmap.Config.ARGB_8888)
    bar.setBounds(0, 0, bitmap.width, bitmap.height)
    bar.draw(Canvas(bitmap))
    val middleRow = (0 until bitmap.width).map { bitmap.getPixel(it, bitmap.height / 2) }
    assertEquals(100, bitmap.width)
    // The fraction 0.375 of 100 pixels is 37.5; 38 pixels of the middle row are at least half
    // opaque.
    assertEquals(38, middleRow.count { Color.alpha(it) >= 128 })
    // Pixel 19 lies well inside the filled part, so it carries the plain progress colour.
    assertEquals(style.progressColor.hex, middleRow[19])
  }

  @Test fun aRebindWithoutTheDismissButtonClearsTheFirstButton() {
    val retry = MarketToast.Action(TextModel { "Retry" }) {}
    // The same view ref is kept and rebound below, so the buttons of one view must follow each
    // model.
    val ref = model(onDismiss = {}, action = retry).let { model -> model.createViewRef(context).apply { bind(model) } }
    val toast = ref.androidView as ViewGroup
    assertEquals(listOf("Dismiss", "Retry"), toast.buttonLabels)
    ref.bind(model(onDismiss = {}, action = retry, showDismissButton = false))
    // Without the dismiss button, the action becomes the only button and no stale Dismiss remains.
    assertEquals(listOf("Retry"), toast.buttonLabels)
    ref.bind(model(onDismiss = {}, action = null, showDismissButton = false))
    // With neither a dismiss button nor an action, no buttons remain. onDismiss is still set, so
    // this model passes check.
    assertEquals(emptyList<String>(), toast.buttonLabels)
  }

  @Test fun refusesAToastWithNeitherADismissNorAnAction() {
    val model = model(onDismiss = null, action = null)
    // check reports the problem as a message instead of throwing.
    assertEquals("At least one of onDismiss or action expected.", model.check())
    // Binding a model that fails check throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { model.createViewRef(context).bind(model) }
  }
}
