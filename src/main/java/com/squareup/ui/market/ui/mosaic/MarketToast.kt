/*
 * Builds a toast as a Mosaic UI model bound to a ToastContainer. Model carries the message,
 * optional progress, dismiss and action callbacks and a style. Ref creates the container once from
 * the style's layout and divider color. On every bind it then rebuilds the icon, message, up to
 * two buttons and an optional progress bar. Which button slots are filled depends on which of
 * onDismiss and action are set, and on showDismissButton.
 */
package com.squareup.ui.market.ui.mosaic

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.sdk.mobilepayments.builder.R
import com.squareup.ui.market.core.components.toasts.Toast
import com.squareup.ui.market.core.components.toasts.ToastType
import com.squareup.ui.market.core.theme.styles.MarketToastStyle
import com.squareup.ui.market.icons.MarketIcon
import com.squareup.ui.market.icons.MarketIcons
import com.squareup.ui.market.ui.drawables.layers
import com.squareup.ui.market.ui.drawables.marketIcon
import com.squareup.ui.market.ui.extensions.toDrawableModel
import com.squareup.ui.market.ui.extensions.toFixedColorModel
import com.squareup.ui.market.ui.mosaic.toast.ToastContainer
import com.squareup.ui.model.resources.ColorModel
import com.squareup.ui.model.resources.DimenModel
import com.squareup.ui.model.resources.TextModel
import com.squareup.ui.model.resources.mdp
import com.squareup.ui.mosaic.core.DrawableModelContext
import com.squareup.ui.mosaic.core.LateLocals
import com.squareup.ui.mosaic.core.Locals
import com.squareup.ui.mosaic.core.StandardUiModel
import com.squareup.ui.mosaic.core.StandardViewRef
import com.squareup.ui.mosaic.core.ViewRef
import com.squareup.ui.mosaic.core.animated
import com.squareup.ui.mosaic.core.ifChangedOrNew
import com.squareup.ui.mosaic.core.string
import com.squareup.ui.mosaic.core.tinted
import com.squareup.ui.mosaic.drawables.rectangle

import kotlin.math.roundToInt
import kotlin.sequences.emptySequence

/**
 * A [Toast] widget showing a message, an optional progress indicator and up to two buttons.
 */
@Deprecated("Mosaic is deprecated. Use Market. See docs.example/mosaic-deprecation")
object MarketToast {

  /**
   * Fields are mutable vars. In doBind only style.background is compared with the previous model;
   * every other field is reapplied on each bind.
   */
  @Deprecated("Mosaic is deprecated. Use Market. See docs.example/mosaic-deprecation")
  data class Model<P : Any>(
    override val params: P,
    var text: TextModel<String>,
    var progress: Toast.Progress?,
    var showDismissButton: Boolean,
    var onDismiss: (() -> Unit)?,
    var action: Action?,
    var style: MarketToastStyle,
    /**
     * When true, the toast requests accessibility focus once it is ready.
     */
    var requestAccessibilityFocusWhenReady: Boolean = false
  ) : StandardUiModel<ConstraintLayout, P>(), LateLocals {
    /**
     * Every sub-view update in updateSubViewRefs reads model.locals, so it must be assigned before
     * the model is bound; reading it earlier throws.
     */
    override lateinit var locals: Locals

    override fun createViewRef(context: Context): ViewRef<*, *> = Ref(context)

    /**
     * Rejects a model with neither callback, because such a toast would have no button to act on;
     * otherwise the superclass check decides.
     */
    override fun check(): String? = when {
      onDismiss == null && action == null -> "At least one of onDismiss or action expected."
      else -> super.check()
    }
  }

  /**
   * Pairs a button label with its click handler. When an Action is present it always takes one of
   * the two button slots.
   */
  @Deprecated("Mosaic is deprecated. Use Market. See docs.example/mosaic-deprecation")
  data class Action(
    val text: TextModel<String>,
    val onClick: () -> Unit
  )

  /**
   * Each field wraps one child view, and its lambda hands the created view to the matching
   * container slot. The nullable ones remove their view when updated with null.
   */
  private class Ref(context: Context) : StandardViewRef<Model<*>, ToastContainer>(context) {
    private val icon = modelBackedView<ImageView> { androidView.setIconView(it) }
    private val text = modelBackedView<TextView> { androidView.setTextView(it) }
    private val progress = nullableModelBackedView<ImageView> { androidView.setProgress(it) }
    private val button1 = nullableModelBackedView<Button> { androidView.setButton1(it) }
    private val button2 = nullableModelBackedView<Button> { androidView.setButton2(it) }

    override fun createView(
      context: Context,
      model: Model<*>
    ): ToastContainer {
      // style.layout, dividerColor and requestAccessibilityFocusWhenReady are read only here, not
      // in doBind, so later binds do not reapply them to this container.
      return ToastContainer(context, model.style.layout).apply {
        // Clips the toast's content to the outline of its background drawable.
        clipToOutline = true
        buttonDivider = View(context).apply {
          setBackgroundColor(model.style.dividerColor.hex)
        }
        if (model.requestAccessibilityFocusWhenReady) requestAccessibilityFocusWhenReady()
      }
    }

    override fun doBind(
      oldModel: Model<*>?,
      newModel: Model<*>
    ) {
      super.doBind(oldModel, newModel)
      // On the first bind oldModel is null, so the background is always set then. After that, the
      // drawable is rebuilt only when the background differs.
      ifChangedOrNew(oldModel?.style?.background, newModel.style.background) {
        androidView.background = it.toDrawableModel().toDrawable(context)
      }
      // Sub-views are refreshed on every bind, whatever changed.
      updateSubViewRefs(context, newModel)
    }

    /**
     * ERROR and WARNING share one icon, so the two differ only through the style's iconColor.
     */
    private fun iconFor(type: ToastType): MarketIcon = when (type) {
      ToastType.ERROR -> MarketIcons.exclamationCircle
      ToastType.INFO -> MarketIcons.iCircle
      ToastType.SUCCESS -> MarketIcons.checkmarkCircle
      ToastType.WARNING -> MarketIcons.exclamationCircle
      ToastType.INSIGHT -> MarketIcons.lightningBolt
    }

    private fun updateSubViewRefs(
      context: Context,
      model: Model<*>
    ) {
      icon.update(context, model.locals) {
        image {
          tinted(model.style.iconColor.toFixedColorModel()) {
            marketIcon(iconFor(model.style.type))
          }
        }
      }
      text.update(context, model.locals) {
        marketLabel(model.text, style = model.style.message)
      }
      val action = model.action
      val onDismiss = model.onDismiss
      // With only an action, it fills button1 and button2 is cleared. With both callbacks, an
      // optional dismiss button fills button1 and the action fills button2. With only onDismiss,
      // button1 holds dismiss if showDismissButton is set and button2 is cleared, so
      // showDismissButton=false leaves no buttons.
      when {
        action != null && onDismiss == null -> {
          // Render action button as only button.
          button1.update(context, model.locals) {
            marketButton(styles = model.style.buttons) {
              label = action.text
              onClick = action.onClick
              configureGravity()
            }
          }
          // Clears any button2 left from an earlier bind that had both callbacks.
          button2.update(context, model.locals, null)
        }
        action != null -> {
          // Render action button as button 2.
          if (model.showDismissButton) {
            // Render the dismiss button as button 1.
            button1.update(context, model.locals) {
              marketButton(styles = model.style.buttons) {
                label = string(R.string.market_toast_dismiss)
                // The first branch already caught a non-null action with a null onDismiss, so here
                // onDismiss is non-null and the !! cannot throw.
                onClick = onDismiss!!
                configureGravity()
              }
            }
          } else {
            // Passing null clears button 1, so a button left from an earlier bind does not linger.
            button1.update(context, model.locals, null)
          }
          button2.update(context, model.locals) {
            marketButton(styles = model.style.buttons) {
              label = action.text
              onClick = action.onClick
              configureGravity()
            }
          }
        }
        else -> {
          if (model.showDismissButton) {
            // Action null, dismiss expected - render dismiss button as only button.
            button1.update(context, model.locals) {
              marketButton(styles = model.style.buttons) {
                label = string(R.string.market_toast_dismiss)
                // model.onDismiss guaranteed to not be null by check().
                onClick = model.onDismiss ?: {}
                configureGravity()
              }
            }
          } else {
            button1.update(context, model.locals, null)
          }
          button2.update(context, model.locals, null)
        }
      }
      val modelProgress = model.progress
      // A null builder removes the progress view, so a toast that loses its progress between binds
      // drops the bar.
      progress.update(
        context,
        model.locals,
        if (modelProgress != null) {
          {
            image {
              progressIndicator(
                this,
                modelProgress,
                model.style.layout.progressIndicatorHeight,
                model.style.progressColor.toFixedColorModel()
              )
              customOnce {
                // Stretches the progress drawable to fill the ImageView in both directions.
                scaleType = ImageView.ScaleType.FIT_XY
              }
            }
          }
        } else {
          null
        }
      )
    }

    /**
     * Draws either an animated indeterminate drawable or a determinate bar, both tinted with the
     * style's progress color.
     */
    private fun progressIndicator(
      drawableContext: DrawableModelContext,
      progress: Toast.Progress,
      height: DimenModel,
      tintColor: ColorModel
    ) {
      drawableContext.tinted(tintColor) {
        when (progress) {
          is Toast.Progress.Indeterminate -> {
            animated(
              R.drawable.toast_progress_indeterminate,
              true,
              true
            )
          }
          is Toast.Progress.Determinate -> {
            // Fixed-width track; the filled rectangle covers the completed fraction.
            layers(
              100.mdp,
              height
            ) {
              leftTop(0.mdp, 0.mdp) {
                rectangle {
                  // The track is 100 mdp wide, so the fraction maps directly to width. For
                  // example, 0.375 gives 37.5, which rounds to 38 mdp.
                  width = (progress.fraction.value * 100).roundToInt().mdp
                  // The qualifier sets the rectangle's own height from the parameter of the same
                  // name.
                  this.height = height
                  color = tintColor
                  // Using the bar height as the corner radius rounds off both ends of the filled
                  // part.
                  cornerRadius = height
                }
              }
            }
          }
        }
      }
    }

    /**
     * Returns an empty sequence, so this ref reports no child refs; the sub-views live only in the
     * fields above.
     */
    override val children: Sequence<ViewRef<*, *>>
      get() = emptySequence()
  }
}
