/*
 * Drives a MortarBackStackContainer through a push and a pop with transition animation turned on.
 * The screens are forms made of one EditText each, so view state can be observed. The view
 * registry pairs the container's own factory with formFactory. startShowing builds the container
 * for a BackStackScreen, and each later show call changes the stack. The main looper is idled by
 * hand, so the test decides when the slide runs and can inspect the container while it is sliding
 * and after it ends.
 */
package com.squareup.container.inversion

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import com.squareup.workflow1.ui.Compatible
import com.squareup.workflow1.ui.Screen
import com.squareup.workflow1.ui.ScreenViewFactory
import com.squareup.workflow1.ui.ScreenViewHolder
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.ViewRegistry
import com.squareup.workflow1.ui.navigation.BackStackScreen
import com.squareup.workflow1.ui.show
import com.squareup.workflow1.ui.startShowing
import com.squareup.workflow1.ui.toViewFactory
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MortarBackStackContainerTest {
  /** A form screen: an EditText, one view per [name]. */
  private data class Form(val name: String) : Screen, Compatible {
    /**
     * Keying compatibility on the name makes Form("A") and Form("B") different screens, so showing
     * one after the other is a navigation rather than an in-place update.
     */
    override val compatibilityKey get() = name
  }

  private val formFactory = object : ScreenViewFactory<Form> {
    override val type = Form::class

    // Every form view gets the same fixed id, and EditText saves its text state under its id; this
    // is what lets a popped-back form get its text again. The update lambda does nothing because a
    // form's content never changes.
    override fun buildView(initialRendering: Form, initialEnvironment: ViewEnvironment, context: Context, container: ViewGroup?) =
      ScreenViewHolder<Form>(initialEnvironment, EditText(context).apply { id = FORM_ID }) { _, _ -> }
  }

  @Test fun pushThenPopSlidesAndGivesTheFirstScreenItsTextBack() {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val environment = ViewEnvironment() +
      (ViewRegistry to ViewRegistry(MortarBackStackContainer.screenViewFactory, formFactory)) +
      (PerformTransitionAnimation to true)
    val first = BackStackScreen(Form("A"))
    val holder = first.toViewFactory(environment).startShowing(first, environment, activity)
    activity.setContentView(holder.view)
    // Lets the initial attach and layout finish before the child view is read.
    shadowOf(Looper.getMainLooper()).idle()
    val container = holder.view as MortarBackStackContainer
    val formA = container.getChildAt(0) as EditText
    formA.setText("12.50")

    // Pushing B starts a slide. While it runs, the old and new views are both children, and the
    // container intercepts touches.
    holder.show(BackStackScreen(Form("A"), Form("B")), environment)
    assertTrue("touches are blocked while sliding", container.onInterceptTouchEvent(touch()))
    assertEquals(2, container.childCount)
    // One virtual second is enough here for the slide to finish. After it, A's view has been
    // removed and only B's remains.
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    assertFalse(container.onInterceptTouchEvent(touch()))
    assertEquals(1, container.childCount)
    // B's form starts empty, so A's typed text is not carried across to a different screen.
    assertEquals("", (container.getChildAt(0) as EditText).text.toString())

    holder.show(BackStackScreen(Form("A")), environment)
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    val formAAgain = container.getChildAt(0) as EditText
    assertEquals(1, container.childCount)
    // Popping builds a new view for A rather than reusing the old instance, yet the typed text
    // comes back. So A's view state was saved when A was covered.
    assertNotSame(formA, formAAgain)
    assertEquals("12.50", formAAgain.text.toString())
  }

  /**
   * A down event at (1, 1) with both times 0 and no meta state. onInterceptTouchEvent's answer for
   * a down event shows whether the gesture is blocked.
   */
  private fun touch() = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)

  private companion object {
    const val FORM_ID = 1
  }
}
