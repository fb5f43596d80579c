/*
 * A ConstraintLayout that stacks two children, a header on top and a scrollable view under it, and
 * resizes the header as the user drags or flings the scrollable view. When the second child
 * arrives, onViewAdded applies the constraints, picks a start-position check and installs a touch
 * listener and a scroll listener. The touch listener resizes the header while dragging and, on
 * release, animates it to full or collapsed height. The scroll listener flings a collapsed header
 * open when a fast scroll toward the start reaches the top. Both listeners share headerHeight,
 * headerCollapsedHeight, isDragging and currentAnimation, and do nothing while
 * headerCollapsedHeight is null.
 */
package com.squareup.ui.market.ui.views

import android.content.Context
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.ui.internal.utils.animations.startFlingAnimationWith
import kotlin.math.roundToInt

class HeaderLayout(
    context: Context
) : ConstraintLayout(context) {
    /**
     * The header's full height, taken from layout. 0 means it is not known yet, and it is kept as
     * the upper bound for drags and flings.
     */
    private var headerHeight = 0
    /**
     * Lower bound for the header. While this is null, both listeners leave the header untouched.
     */
    var headerCollapsedHeight: Int? = null
    /**
     * Only the latest fling is kept, so isAnimationRunning reflects the animation currently
     * writing the header height.
     */
    private var currentAnimation: DynamicAnimation<*>? = null
    /**
     * Set only by the touch listener. The scroll listener reads it so it does not start a fling in
     * the middle of a drag.
     */
    private var isDragging = false
    /**
     * Child order is the contract: index 0 is the header and index 1 is the scrollable view.
     */
    private val headerSubView: View
        get() = getChildAt(0)
    private val scrollableSubView: View
        get() = getChildAt(1)
    /**
     * Assigned when the second child is added, which is also when the listeners that call it are
     * installed.
     */
    private lateinit var scrollableIsAtStartPosition: () -> Boolean

    /**
     * Save header height for later header open and close logic.
     */
    private fun setHeaderHeight(value: Int) {
        // Only the first positive height is stored. Drags and animations later shrink the header
        // through its layout params, and re-reading it would record a reduced height as the full
        // one.
        if (value > 0 && headerHeight == 0) {
            headerHeight = value
        }
    }

    private val isAnimationRunning: Boolean
        get() = currentAnimation?.isRunning ?: false

    /**
     * In layout we only need to save header's height.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount > 0) {
            setHeaderHeight(getChildAt(0).height)
        }
    }

    override fun onViewAdded(view: View?) {
        super.onViewAdded(view)

        // Setup runs only at the moment the child count reaches exactly two.
        if (childCount == 2) {
            applyConstrainsTo(this)
            val recyclerViewLayoutManager =
                (scrollableSubView as? RecyclerView)?.layoutManager as? LinearLayoutManager
            // A RecyclerView with a LinearLayoutManager counts as at start when item 0 is fully
            // visible. Any other view counts as at start when scrollY is 0.
            scrollableIsAtStartPosition =
                recyclerViewLayoutManager?.let {
                    { it.findFirstCompletelyVisibleItemPosition() == 0 }
                } ?: { scrollableSubView.scrollY == 0 }
            scrollableSubView.setOnTouchListener(ScrollableTouchListener())
            addExtendFlingListener(ExtendFlingListener())
        }
    }

    /**
     * Listen to fling scroll event to perform custom fling effect when scroll reach on top.
     */
    private fun addExtendFlingListener(onScrollChangeListener: ExtendFlingListener) {
        (scrollableSubView as? RecyclerView)?.let {
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    onScrollChangeListener.onScrollChange(dy)
                }
            })
        } ?: scrollableSubView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            onScrollChangeListener.onScrollChange(scrollY - oldScrollY)
        }
    }

    private fun updateHeaderHeight(newHeight: Float) {
        updateHeaderHeight(newHeight.roundToInt())
    }

    /**
     * The header's layout params are edited in place. requestLayout makes the new height apply and
     * moves the scrollable view, which is pinned to the header's bottom.
     */
    private fun updateHeaderHeight(newHeight: Int) {
        headerSubView.layoutParams.apply {
            height = newHeight
        }
        headerSubView.requestLayout()
    }

    private fun startFlingHeaderHeight(
        velocity: Float = 1000f,
        startValue: Int = 0,
        endValue: Int,
        onValueUpdate: (Float) -> Unit = { updateHeaderHeight(it) }
    ) {
        // Cancelling first ensures two animations never write the header height at once.
        currentAnimation?.cancel()
        currentAnimation = startFlingAnimationWith(velocity, startValue, endValue) { _, v, _ ->
            onValueUpdate(v)
        }
    }

    /**
     * ConstraintLayout make sure our children view never overlap with each other.
     * Header view align top start of HeaderLayout.
     * Scrollable view attach under header view and take the rest of height.
     */
    private fun applyConstrainsTo(constraintLayout: ConstraintLayout) {
        // ConstraintSet addresses views by id, so both children need distinct ids.
        ConstraintSet().apply {
            constrainWidth(headerSubView.id, ConstraintSet.MATCH_CONSTRAINT)
            constrainHeight(headerSubView.id, ConstraintSet.WRAP_CONTENT)
            constrainWidth(scrollableSubView.id, ConstraintSet.MATCH_CONSTRAINT)
            constrainHeight(scrollableSubView.id, ConstraintSet.MATCH_CONSTRAINT)
            connect(
                headerSubView.id,
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT
            )
            connect(
                headerSubView.id,
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT
            )
            connect(
                headerSubView.id,
                ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.TOP
            )
            connect(
                scrollableSubView.id,
                ConstraintSet.LEFT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT
            )
            connect(
                scrollableSubView.id,
                ConstraintSet.RIGHT,
                ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT
            )
            connect(
                scrollableSubView.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
            // Anchoring the scrollable view's top to the header's bottom makes it grow as the
            // header shrinks.
            connect(
                scrollableSubView.id,
                ConstraintSet.TOP,
                headerSubView.id,
                ConstraintSet.BOTTOM
            )
        }.applyTo(constraintLayout)
    }

    /**
     * A custom callback when scrollable view reach its end.
     * Keep an extend animation when scroll move toward top.
     */
    private inner class ExtendFlingListener {
        /**
         * Starting at 0 makes the first interval huge, so the first computed velocity is close to
         * zero.
         */
        private var lastOnScrollChangedTimestamp: Long = 0

        @Deprecated("Mosaic is deprecated. Use Market. See https://docs.example/mosaic-deprecation")
        fun onScrollChange(dy: Int) {
            val now = System.currentTimeMillis()
            // Converts the delta to pixels per second. For example, dy = -30 arriving 20 ms after
            // the previous event gives vY = -1500.
            val vY = (dy.toFloat() / (now - lastOnScrollChangedTimestamp)) * 1000
            lastOnScrollChangedTimestamp = now
            headerCollapsedHeight?.let {
                // Continue only when the header is exactly collapsed, no animation or drag is
                // active, and scrolling moves toward the start (vY below 0).
                if (isAnimationRunning || isDragging || headerSubView.height != headerCollapsedHeight || vY >= 0) {
                    return@let
                }
                if (scrollableIsAtStartPosition.invoke()) {
                    // Sets a minimum speed. With collapsed = 100 and vY = -200, the fling uses
                    // 450.
                    val velocity = (-vY).coerceAtLeast(it * 4.5f)
                    startFlingHeaderHeight(velocity, headerSubView.height, headerHeight)
                }
            }
        }
    }

    /**
     * Check if scrollable view is dragged or click, and adjust header height.
     * This will only handle header height animation. Never interrupts scroll event.
     */
    private inner class ScrollableTouchListener : View.OnTouchListener {
        private var lastMotionEvent: MotionEvent? = null

        override fun onTouch(v: View?, event: MotionEvent?) =
            if (v != null && event != null && headerCollapsedHeight != null) {
                // True only from the second consecutive ACTION_MOVE, because the first move has no
                // earlier move to measure against.
                isDragging =
                    lastMotionEvent?.action == ACTION_MOVE && event.action == ACTION_MOVE
                val collapsedHeight = headerCollapsedHeight!!
                var newHeight = headerSubView.height
                if (isDragging && !isAnimationRunning) {
                    // Raw screen coordinates are used. A positive dY means the finger moved down.
                    val dY = event.rawY - lastMotionEvent!!.rawY
                    newHeight += dY.roundToInt()
                    updateHeightWhenDragging(collapsedHeight, newHeight, dY)
                }
                if (event.action == ACTION_UP && !isAnimationRunning) {
                    // The threshold between opening and collapsing. With full = 300 and collapsed
                    // = 100, middleHeight is 200.
                    val middleHeight =
                        (headerHeight - collapsedHeight) / 2 + collapsedHeight
                    autoAdjustingHeaderHeight(collapsedHeight, middleHeight, newHeight)
                }
                // The copy is needed because the framework may reuse the event object after
                // onTouch returns.
                lastMotionEvent = MotionEvent.obtain(event)
                performClickIfNeeded(event, v)
            } else {
                performClickIfNeeded(event, v)
            }

        private fun performClickIfNeeded(event: MotionEvent?, view: View?): Boolean {
            if (event?.action == ACTION_UP) {
                view?.performClick()
            }
            // The event is still forwarded, so the scrollable view keeps scrolling, and its result
            // becomes the return value of onTouch.
            return view?.onTouchEvent(event) ?: true
        }

        private fun autoAdjustingHeaderHeight(
            collapsedHeight: Int,
            middleHeight: Int,
            newHeight: Int
        ) {
            when {
                // With 300/100/200, a release at 250 flings the header from 250 to 300.
                middleHeight <= newHeight && newHeight < headerHeight -> {
                    startFlingHeaderHeight(
                        startValue = newHeight,
                        endValue = headerHeight
                    )
                }
                // The animation runs an offset from 0 up to newHeight - collapsedHeight and
                // subtracts it from newHeight. A release at 150 therefore moves the header from
                // 150 down to 100. Releases exactly at collapsed or full height start nothing.
                collapsedHeight + 1 <= newHeight && newHeight < middleHeight -> {
                    startFlingHeaderHeight(
                        endValue = (newHeight - collapsedHeight),
                        onValueUpdate = { updateHeaderHeight(newHeight - it) }
                    )
                }
                else -> {
                }
            }
        }

        private fun updateHeightWhenDragging(
            collapsedHeight: Int,
            newHeight: Int,
            dY: Float
        ) {
            when {
                // When the finger moves up, the header shrinks first, clamped at collapsedHeight.
                headerSubView.height > collapsedHeight && dY < 0 -> {
                    val height =
                        if (newHeight <= collapsedHeight) collapsedHeight else newHeight
                    updateHeaderHeight(height)
                }
                headerSubView.height < headerHeight && dY > 0 -> {
                    // When the finger moves down, the header grows only once the content is back
                    // at its start, clamped at headerHeight.
                    if (scrollableIsAtStartPosition.invoke()) {
                        val height =
                            if (newHeight >= headerHeight) headerHeight else newHeight
                        updateHeaderHeight(height)
                    }
                }
            }
        }
    }
}
