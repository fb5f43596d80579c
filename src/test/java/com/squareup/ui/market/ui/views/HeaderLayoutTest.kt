/*
 * Robolectric tests of HeaderLayout. A FrameLayout header sits over a RecyclerView of 50-high
 * rows, laid out at 480 by 800, with the header collapsing to 100. Touch events are dispatched to
 * the layout, with timestamps 16 ms apart, and the layout is measured and laid out again after
 * each one so header.height is current. settle idles the main looper for two seconds so settle
 * animations can finish. The tests check that a drag shrinks the header down to its collapsed
 * height and that a release snaps it open or shut around the middle. They also check that a list
 * fling back to the top reopens it.
 */
package com.squareup.ui.market.ui.views

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HeaderLayoutTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  /**
   * The header's minimum height of 300 is the height it starts at and snaps open to.
   */
  private val header = FrameLayout(context).apply { id = View.generateViewId(); minimumHeight = 300 }
  /**
   * A running event clock; each touch advances it by 16 ms.
   */
  private var time = 0L

  /** A header 300 high over a list of [rows] rows 50 high, in a 480 × 800 layout; the header collapses to 100. */
  private fun headerLayout(rows: Int): RecyclerView {
    val list = RecyclerView(context).apply {
      id = View.generateViewId()
      layoutManager = LinearLayoutManager(context)
      adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
          object : RecyclerView.ViewHolder(View(context).apply { layoutParams = ViewGroup.LayoutParams(-1, 50) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
      }
    }
    // The layout is reached later only through header.parent, so no reference to it is kept here.
    HeaderLayout(context).apply {
      addView(header)
      addView(list)
      headerCollapsedHeight = 100
    }
    layOut()
    return list
  }

  private fun layOut() {
    val layout = header.parent as View
    layout.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
    layout.layout(0, 0, 480, 800)
  }

  private fun touch(action: Int, y: Float) {
    time += 16
    // Down time is 0 and x is fixed at 200; only y and the event time vary.
    val event = MotionEvent.obtain(0, time, action, 200f, y, 0)
    (header.parent as View).dispatchTouchEvent(event)
    event.recycle()
    // Laying out again makes header.height reflect whatever the event changed.
    layOut()
  }

  /** Drags the list from [from] through each of [to], then lifts the finger. */
  private fun drag(from: Float, vararg to: Float) {
    touch(MotionEvent.ACTION_DOWN, from)
    // A move at the starting point comes before the real moves, so the first real move is measured
    // from there.
    touch(MotionEvent.ACTION_MOVE, from)
    to.forEach { touch(MotionEvent.ACTION_MOVE, it) }
    touch(MotionEvent.ACTION_UP, to.last())
  }

  private fun settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    layOut()
  }

  @Test fun dragShrinksTheHeaderToItsCollapsedHeightAndAReleasePastTheMiddleOpensIt() {
    headerLayout(rows = 3)
    assertEquals(300, header.height)
    drag(600f, 450f, 300f)
    // A 300-pixel drag upward would leave 0, but the header stops at its collapsed 100.
    assertEquals(100, header.height)

    drag(300f, 400f, 450f)
    // Dragging down 150 pixels from 100 gives 250, one pixel of header per pixel dragged.
    assertEquals(250, header.height)
    settle()
    // 250 is past the middle between 100 and 300, which is 200, so the release opens the header to
    // 300.
    assertEquals(300, header.height)
  }

  @Test fun aReleaseBelowTheMiddleCollapsesTheHeader() {
    headerLayout(rows = 3)
    drag(600f, 450f)
    // A 150-pixel drag up leaves 150, below the middle at 200.
    assertEquals(150, header.height)
    settle()
    // The header settles collapsed at 100.
    assertEquals(100, header.height)
  }

  @Test fun aFlingOfTheListToItsTopOpensTheCollapsedHeader() {
    // Forty rows of 50 make 2000 pixels, more than the 800-high layout, so the list can scroll.
    val list = headerLayout(rows = 40)
    drag(600f, 450f, 300f)
    assertEquals(100, header.height)
    list.scrollBy(0, 500)
    Thread.sleep(20)
    // After 500 pixels down, scrolling 5000 back overshoots, so the list reaches its top.
    list.scrollBy(0, -5000)
    settle()
    assertEquals(300, header.height)
  }
}
