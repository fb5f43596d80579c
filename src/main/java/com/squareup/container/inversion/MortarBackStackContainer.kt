/*
 * Shows only the top frame of a workflow BackStackScreen inside a FrameLayout, wrapping every
 * frame in a NamedScreen so that a compatible rendering updates the existing view and any other
 * rendering gets a newly built one. update picks between those two paths, syncs ViewStateCache,
 * and hands old and new holders to performTransition, which asks resolveSpot for a Spot and either
 * swaps views at once or runs a SpotHelper animation. While an animation runs, incomingViewHolder
 * is non-null, which turns on inTransition and blocks back presses, key events and touches until
 * the RunnableOnce stored in completeTraversal finishes it. On attach the container borrows a
 * background from an ancestor or from the environment and lends it to the top animating child when
 * that child has none.
 */
package com.squareup.container.inversion

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Parcelable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.squareup.container.ContainerBackgroundsProvider
import com.squareup.container.spot.Spot
import com.squareup.container.spot.SpotHelper
import com.squareup.container.spot.Spots.HERE
import com.squareup.container.spot.Spots.RIGHT
import com.squareup.container.spot.Spots.RIGHT_STABLE_ACTION_BAR
import com.squareup.pos.backhandler.RealPosBackHandlerDispatcher
import com.squareup.pos.backhandler.StandardBackHandler
import com.squareup.pos.backhandler.stackedBackHandler
import com.squareup.sdk.mobilepayments.builder.R as BuilderR
import com.squareup.ui.market.modal.findModalPaddingsOrNull
import com.squareup.ui.model.resources.FourDimenModel
import com.squareup.util.RunnableOnce
import com.squareup.util.Views
import com.squareup.workflow.pos.ui.HandlesBack
import com.squareup.workflow.pos.ui.setBackHandlerDispatcherForChildren
import com.squareup.workflow1.ui.Compatible
import com.squareup.workflow1.ui.NamedScreen
import com.squareup.workflow1.ui.R
import com.squareup.workflow1.ui.ScreenViewFactory
import com.squareup.workflow1.ui.ScreenViewHolder
import com.squareup.workflow1.ui.ScreenViewRunner
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.androidx.WorkflowAndroidXSupport
import com.squareup.workflow1.ui.androidx.WorkflowLifecycleOwner
import com.squareup.workflow1.ui.navigation.BackStackConfig
import com.squareup.workflow1.ui.navigation.BackStackContainer
import com.squareup.workflow1.ui.navigation.BackStackScreen
import com.squareup.workflow1.ui.navigation.ViewStateCache
import com.squareup.workflow1.ui.canShow
import com.squareup.workflow1.ui.compatible
import com.squareup.workflow1.ui.environmentOrNull
import com.squareup.workflow1.ui.screen
import com.squareup.workflow1.ui.show
import com.squareup.workflow1.ui.startShowing
import com.squareup.workflow1.ui.toViewFactory
import kotlin.reflect.KClass
import shadow.flow.Direction
import shadow.flow.path.Path

/**
 * Handles a _single level_ backstack. In other words, it displays only the top of the backstack.
 */
class MortarBackStackContainer @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyle: Int = 0,
  defStyleRes: Int = 0
) : FrameLayout(context, attributeSet, defStyle, defStyleRes) {

  /**
   * Does nothing itself; it is stacked with the children's dispatcher in init, and its isEnabled
   * flag doubles as the inTransition state, so it starts disabled.
   */
  private val inTransitionBackHandler: StandardBackHandler = StandardBackHandler { }.apply {
    isEnabled = false
  }

  init {
    // Child views register their back handlers with this dispatcher, and the container exposes one
    // handler that stacks it with inTransitionBackHandler.
    val elementBackHandler = RealPosBackHandlerDispatcher()

    setBackHandlerDispatcherForChildren(this, elementBackHandler)
    HandlesBack.Helper.setBackHandler(this, stackedBackHandler(elementBackHandler, inTransitionBackHandler))
  }

  /**
   * Holder whose view is fully settled on screen.
   */
  private var currentViewHolder: ScreenViewHolder<NamedScreen<*>>? = null
  /**
   * Holder being animated in; non-null only between the start and the completion of an animated
   * transition.
   */
  private var incomingViewHolder: ScreenViewHolder<NamedScreen<*>>? = null

  /**
   * Keeps inTransition in step with incomingViewHolder, so setting a holder starts blocking input
   * and clearing it stops.
   */
  private fun setIncomingViewHolder(value: ScreenViewHolder<NamedScreen<*>>?) {
    incomingViewHolder = value
    inTransition = value != null
  }

  /**
   * Simple mechanism for disabling touch events while a transition animation is running.
   */
  private var inTransition: Boolean
    get() = inTransitionBackHandler.isEnabled
    set(value) {
      inTransitionBackHandler.isEnabled = value
    }

  /**
   * Set in onAttachedToWindow and put on the top child during a transition when that child has no
   * background.
   */
  private var temporaryBackground: Drawable? = null

  private val viewStateCache = ViewStateCache()
  /**
   * lateinit: onAttachedToWindow reads this, so update must have run before the view attaches or
   * the read throws UninitializedPropertyAccessException.
   */
  private lateinit var savedStateParentKey: String

  // Last rendering shown with a new view, used to tell going back from going forward.
  private var currentRendering: BackStackScreen<out NamedScreen<*>>? = null

  /** Non-null while a transition is running. */
  private var completeTraversal: RunnableOnce? = null

  internal fun update(
    newRendering: BackStackScreen<*>,
    newViewEnvironment: ViewEnvironment
  ) {
    savedStateParentKey = Compatible.keyFor(screen)

    // An empty backStack means the top is the only frame, so children see First; otherwise
    // CanGoBack through the environment.
    val backStackConfig: BackStackConfig =
      if (newRendering.backStack.isEmpty()) {
        BackStackConfig.First
      } else {
        BackStackConfig.CanGoBack
      }

    val viewEnvironment = (newViewEnvironment + (BackStackConfig to backStackConfig))

    // Every frame gets the same name, so whether two frames match depends only on the wrapped
    // screens.
    val wrappedRendering: BackStackScreen<NamedScreen<*>> =
      newRendering.map { NamedScreen(it, name = "backstack") }

    // Prefers the incoming holder, so a rendering that arrives mid-animation updates the view
    // being animated in.
    val oldView = latestViewHolder
    if (oldView != null && oldView.canShow(wrappedRendering.top)) {
      // Prune saved state for any sub-backstacks that we've removed.
      viewStateCache.prune(wrappedRendering.frames)
      // We're updating.
      oldView.show(wrappedRendering.top, viewEnvironment)
      // Returns before currentRendering is set, so it keeps the last rendering that produced a new
      // view.
      return
    }
    // The start lambda installs a WorkflowLifecycleOwner before doStart, so the view has a
    // lifecycle from its first show.
    val newView = wrappedRendering.top.toViewFactory(viewEnvironment).startShowing(
        wrappedRendering.top,
        viewEnvironment,
        context,
        this
    ) { view, doStart ->
      WorkflowLifecycleOwner.installOn(
          view,
          WorkflowAndroidXSupport.onBackPressedDispatcherOwner(viewEnvironment, this)
      )
      doStart()
    }

    // Sync the cache state with the new back stack once the view has been created.
    viewStateCache.update(wrappedRendering.backStack, oldView, newView)

    // Going back means the new top matches a frame that sat below the previous top; e.g. previous
    // backStack [A, B] with top C and new top B gives exiting = true, while new top D gives false.
    val hereAlready = currentRendering?.backStack?.any { frame -> compatible(frame, wrappedRendering.top) } ?: false

    performTransition(
        oldHolderMaybe = oldView,
        newHolder = newView,
        exiting = hereAlready
    )
    // The old view's lifecycle ends when removeView detaches it, either at once for HERE or when
    // the animation completes.
    oldView?.let { WorkflowLifecycleOwner.get(it.view)?.destroyOnDetach() }

    currentRendering = wrappedRendering
  }

  private fun getShowingLegacyScreen(view: View) : Boolean {
    return Path.hasPath(view.context)
  }

  private fun performTransition(oldHolderMaybe: ScreenViewHolder<NamedScreen<*>>?, newHolder: ScreenViewHolder<NamedScreen<*>>, exiting: Boolean) {
    val direction = if (exiting) Direction.BACKWARD else Direction.FORWARD

    val spot = resolveSpot(newHolder.view, oldHolderMaybe?.view, direction)

    // resolveSpot returns HERE whenever completeTraversal is set, so this runs the pending
    // completion first; mid-animation, oldHolderMaybe is then the former incoming holder, which is
    // removed just after.
    if (spot == HERE) {
      // Finish any running transition before swapping the views.
      completeTraversal?.run()
      addView(newHolder.view)
      oldHolderMaybe?.view?.let { removeView(it) }
      currentViewHolder = newHolder
      setIncomingViewHolder(null)
      return
    }
    // resolveSpot returns HERE when there is no old view, so reaching this point means one exists.
    checkNotNull(oldHolderMaybe) {
      "A Spot other than HERE implies that oldHolderMaybe is not null."
    }

    // In this case the background animator could be waiting on either side.
    var temporaryBackgroundView: View? =
        SpotHelper.findTopChild(direction, newHolder.view, oldHolderMaybe.view, spot)
    // The child found on top gets the borrowed background so the view beneath does not show
    // through, unless it already has a background or the spot opts out.
    if (temporaryBackgroundView != null) {
      if (temporaryBackgroundView.background != null ||
        spot.skipTemporaryBackground()
      ) {
        temporaryBackgroundView = null
      }
      temporaryBackgroundView?.let {
        // Assigning a background can replace the view's padding with the drawable's, so the
        // padding is read first and restored after.
        val (paddingLeft, paddingTop, paddingRight, paddingBottom) = listOf(it.paddingLeft, it.paddingTop, it.paddingRight, it.paddingBottom)
        it.background = temporaryBackground
        it.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
      }
    }

    // From here inTransition is true and input is blocked.
    setIncomingViewHolder(newHolder)

    // Going back puts the new view under the old one at index 0; going forward adds it at index 1,
    // above the old view.
    addView(
        newHolder.view,
        if (direction == Direction.BACKWARD) 0 else 1
    )

    val addedBackgroundChild = temporaryBackgroundView
    // Completion of this transition, run by the animation's end callback or early by a later HERE
    // swap; RunnableOnce keeps the body from running twice.
    val once = object : RunnableOnce() {
      override fun runOnce() {
        check(completeTraversal == this)
        completeTraversal = null
        // Removing the old view detaches it, which triggers the destroyOnDetach set up in update.
        removeView(oldHolderMaybe!!.view)
        addedBackgroundChild?.let {
          it.background = null
        }
        // Promotes the animated-in holder and then clears it, which turns inTransition off.
        currentViewHolder = incomingViewHolder
        setIncomingViewHolder(null)
      }
    }

    SpotHelper.runAnimation(
        spot,
        this,
        oldHolderMaybe.view,
        newHolder.view,
        direction
    ) { once.run() }

    // While this is non-null, resolveSpot forces HERE for any new transition.
    completeTraversal = once
  }

  private val latestViewHolder: ScreenViewHolder<NamedScreen<*>>?
    get() = incomingViewHolder
        ?: currentViewHolder

  /**
   * Branches are tried in order and the first match wins; e.g. a legacy screen without
   * HonorHasSpot skips spot routing and falls through to the stable action bar check, then RIGHT.
   */
  internal fun resolveSpot(
    newView: View,
    oldViewMaybe: View?,
    direction: Direction
  ): Spot {
    val newEnv = newView.environmentOrNull
    return when {
      // If we're in the middle of a traversal, skip any animations.
      completeTraversal != null -> HERE
      // If we can't find a PerformTransitionAnimation key, default to off.
      newEnv?.get(PerformTransitionAnimation) != true -> HERE
      // If we don't have an old view, there's nothing to animate.
      oldViewMaybe == null -> HERE
      // Coming from a blank screen is never animated.
      oldViewMaybe is BlankScreenView -> HERE
      // If we're doing a custom spot transition to a legacy screen, figure out how to get there.
      getShowingLegacyScreen(newView) &&
          // We only want spot transitions with legacy screen if honorSpot is true.
          newEnv?.get(HonorHasSpot) == true ->
        SpotHelper.whereAreWeGoing(oldViewMaybe, newView, direction)
      // Use the stable action bar transition when either side has a stable action bar.
      oldViewMaybe is ViewGroup && newView is ViewGroup &&
          (
            oldViewMaybe.findViewById<View?>(BuilderR.id.stable_action_bar) != null ||
                newView.findViewById<View?>(BuilderR.id.stable_action_bar) != null
            )
      -> RIGHT_STABLE_ACTION_BAR
      else -> RIGHT
    }
  }

  override fun onSaveInstanceState(): Parcelable? {
    // Wraps super's state together with the cache's saved view states; nothing is saved when super
    // returns null.
    val superState = super.onSaveInstanceState() ?: return null

    return BackStackContainer.SavedState(superState, viewStateCache.save())
  }

  override fun onRestoreInstanceState(state: Parcelable) {
    // Only states of this type carry cached view state to restore.
    if (state is BackStackContainer.SavedState) {
      viewStateCache.restore(state.savedViewState)

      super.onRestoreInstanceState(state.superState)
    } else {
      // The state was written by another class; super still has to be called, so make a no-op call.
      super.onRestoreInstanceState(super.onSaveInstanceState())
    }
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // During a transition every key event is reported as consumed and never reaches the children.
    return inTransition || super.dispatchKeyEvent(event)
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    // During a transition touches are intercepted, so children receive none until it ends.
    return inTransition || super.onInterceptTouchEvent(ev)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Connects the cache to the nearest state registry under the key set in update.
    viewStateCache.attachToParentRegistryOwner(
        savedStateParentKey,
        WorkflowAndroidXSupport.stateRegistryOwnerFromViewTreeOrContext(this)
    )

    // A resource flag can turn the background borrowing off; it also applies only when the
    // container has no background of its own.
    if (!resources.getBoolean(BuilderR.bool.disable_backstack_background_behaviour)) {
      if (background == null) {
        // Prefers an ancestor's background and falls back to the window background from the
        // environment.
        val window = findParentBackground(this)
            ?: getDefaultMarinWindowBackground(this)
        background = window
        temporaryBackground = window
        // The inset drawable from getDefaultMarinWindowBackground would otherwise push its insets
        // into this view's padding.
        setPadding(0, 0, 0, 0)
      }
    }
  }

  override fun onDetachedFromWindow() {
    viewStateCache.detachFromParentRegistry()
    super.onDetachedFromWindow()
  }

  /**
   * Walks up the ancestors, skipping the one whose parent is not a View and any fully transparent
   * ColorDrawable, and returns a mutated copy of the first remaining background so changes do not
   * reach the ancestor's drawable.
   */
  private fun findParentBackground(view: View): Drawable? =
      Views
          .getParents(view)
          .filterIsInstance(View::class.java)
          .filter { it.parent is View }
          .filter {
            // Reads as "not a ColorDrawable, or a color with non-zero alpha".
            it.background is ColorDrawable == false ||
                Color.alpha((it.background as ColorDrawable).color) != 0
          }
          .map { it.background }
          .filterNotNull()
          .firstOrNull()
          ?.constantState
          ?.newDrawable(view.resources)
          ?.mutate()

  /**
   * Returns null when the view has no environment, the environment has no provider, or the
   * provider gives no window background.
   */
  private fun getDefaultMarinWindowBackground(view: View): Drawable? {
    val environment = view.environmentOrNull ?: return null
    val backgroundsProvider = environment[ContainerBackgroundsProvider]
      ?: return null

    val windowBackground = backgroundsProvider.getWindowBackground(view.context)
      ?: return null
    return windowBackground.applyPadding(view.findModalPaddingsOrNull())
  }

  /**
   * Each side becomes a pixel offset resolved against the view's context, or 0 when no modal
   * paddings are found.
   */
  private fun Drawable.applyPadding(providedPadding: FourDimenModel?): Drawable {
    val left = providedPadding?.left(context)?.toOffset(context) ?: 0
    val top = providedPadding?.top?.toOffset(context) ?: 0
    val right = providedPadding?.right(context)?.toOffset(context) ?: 0
    val bottom = providedPadding?.bottom?.toOffset(context) ?: 0
    return InsetDrawable(this, left, top, right, bottom)
  }

  companion object {
    /**
     * Factory that registers this container as the view for BackStackScreen renderings.
     */
    val screenViewFactory: ScreenViewFactory<BackStackScreen<*>> = object : ScreenViewFactory<BackStackScreen<*>> {
      override val type: KClass<BackStackScreen<*>>
        get() = BackStackScreen::class

      override fun buildView(
        initialRendering: BackStackScreen<*>,
        initialEnvironment: ViewEnvironment,
        context: Context,
        container: ViewGroup?
      ): ScreenViewHolder<BackStackScreen<*>> {
        return MortarBackStackContainer(context).apply {
          id = R.id.workflow_back_stack_container

          layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }.let {
          // The runner routes every rendering and environment the holder is shown to into update.
          ScreenViewHolder(
              initialEnvironment,
              it,
              ScreenViewRunner<BackStackScreen<*>> { rendering, environment -> it.update(rendering, environment) }
          )
        }
      }
    }
  }
}
