// Stand-in for the maker's "Mosaic" view-model framework: models that build and bind real Android
// views. Only the members this project calls.
package com.squareup.ui.mosaic.core

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.squareup.ui.market.core.theme.styles.MarketButtonStyle
import com.squareup.ui.market.core.theme.styles.MarketLabelStyle
import com.squareup.ui.model.resources.TextModel
import com.squareup.ui.model.resources.toPx

/** Values a model tree hands down to the models it builds. */
class Locals

/** A model whose [locals] are set after it is made, before it is bound. */
interface LateLocals {
  var locals: Locals
}

/** A model of a view of type [V]; [params] are its caller's own. */
abstract class StandardUiModel<V : View, P : Any> {
  abstract val params: P

  abstract fun createViewRef(context: Context): ViewRef<*, *>

  /** Why this model can't be shown, or null when it can. */
  open fun check(): String? = null
}

/** Holds the view that shows models of one kind. */
interface ViewRef<M : StandardUiModel<*, *>, V : View> {
  val androidView: V
  val children: Sequence<ViewRef<*, *>>

  /** Shows [model]; throws when its [StandardUiModel.check] refuses it. */
  fun bind(model: StandardUiModel<*, *>)
}

/** A [ViewRef] that makes its view on the first bind and updates it on each bind. */
abstract class StandardViewRef<M : StandardUiModel<*, *>, V : View>(
  val context: Context,
) : ViewRef<M, V> {
  private var view: V? = null
  private var model: M? = null

  override val androidView: V
    get() = checkNotNull(view) { "Not bound yet." }

  protected abstract fun createView(context: Context, model: M): V

  protected open fun doBind(oldModel: M?, newModel: M) = Unit

  override fun bind(model: StandardUiModel<*, *>) {
    model.check()?.let { error(it) }
    @Suppress("UNCHECKED_CAST")
    val newModel = model as M
    if (view == null) view = createView(context, newModel)
    doBind(this.model, newModel)
    this.model = newModel
  }

  /** A sub-view that is always shown; [setter] places it when it is made. */
  protected fun <T : View> modelBackedView(setter: (T) -> Unit): SubViewRef<T> =
    SubViewRef { view -> view?.let(setter) }

  /** A sub-view that may be absent; [setter] places it when it is made, and gets null when it goes. */
  protected fun <T : View> nullableModelBackedView(setter: (T?) -> Unit): SubViewRef<T> = SubViewRef(setter)
}

/** A sub-view of a [StandardViewRef], shown by the model that each [update] builds. */
class SubViewRef<T : View> internal constructor(private val setter: (T?) -> Unit) {
  private var view: T? = null
  private var model: SubModel<*>? = null

  /** Shows the model that [block] builds (a new view when its kind changes), or removes the view when it is null. */
  fun update(context: Context, locals: Locals, block: (SubModels.() -> Unit)?) {
    if (block == null) {
      if (view != null) setter(null)
      view = null
      model = null
      return
    }
    val newModel = checkNotNull(SubModels().apply(block).model) { "The update built no model." }
    if (model?.javaClass != newModel.javaClass) {
      @Suppress("UNCHECKED_CAST")
      view = newModel.createView(context) as T
      setter(view)
    }
    @Suppress("UNCHECKED_CAST")
    (newModel as SubModel<View>).bind(view!!)
    model = newModel
  }
}

/** The model of a sub-view: makes the view, and binds itself to it. */
interface SubModel<V : View> {
  fun createView(context: Context): V

  fun bind(view: V)
}

/** Where a sub-ref's update builds its one model. */
class SubModels {
  internal var model: SubModel<*>? = null

  fun image(block: ImageModel.() -> Unit) {
    model = ImageModel().apply(block)
  }

  fun marketLabel(text: TextModel<String>, style: MarketLabelStyle) {
    model = LabelModel(text, style)
  }

  fun marketButton(styles: MarketButtonStyle, block: ButtonModel.() -> Unit) {
    model = ButtonModel(styles).apply(block)
  }
}

/** An image showing the drawable built in it. */
class ImageModel : DrawableModelContext(), SubModel<ImageView> {
  private var once: (ImageView.() -> Unit)? = null

  /** Configures the view once, when it is made. */
  fun customOnce(block: ImageView.() -> Unit) {
    once = block
  }

  override fun createView(context: Context) = ImageView(context).apply { once?.invoke(this) }

  override fun bind(view: ImageView) {
    view.setImageDrawable(drawable?.toDrawable(view.context))
  }
}

/** A label: [text] in the size and colour of [style]. */
class LabelModel(private val text: TextModel<String>, private val style: MarketLabelStyle) : SubModel<TextView> {
  override fun createView(context: Context) = TextView(context)

  override fun bind(view: TextView) {
    view.text = text.evaluate(view.context)
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textStyle.fontSize.size.toPx(view.context))
    view.setTextColor(style.colors.colorFor(android.R.attr.state_enabled).hex)
  }
}

/** A button showing [label] that calls [onClick], in the label size and colour, background colour and padding of [style]. */
class ButtonModel(private val style: MarketButtonStyle) : SubModel<Button> {
  lateinit var label: TextModel<String>
  var onClick: () -> Unit = {}
  private var gravity: Int? = null

  /** Centres the label in the button. */
  fun configureGravity() {
    gravity = Gravity.CENTER
  }

  override fun createView(context: Context) = Button(context)

  override fun bind(view: Button) {
    LabelModel(label, style.label).bind(view)
    view.setOnClickListener { onClick() }
    gravity?.let { view.gravity = it }
    view.setBackgroundColor(style.background.colorFor(android.R.attr.state_enabled).hex)
    val padding = style.padding.toPx(view.context).toInt()
    view.setPadding(padding, padding, padding, padding)
  }
}

/** The text of the string resource [id]. */
fun string(@StringRes id: Int): TextModel<String> = TextModel { it.getString(id) }

/** Runs [block] with [new] on the first bind ([old] null) or when it differs from [old]. */
inline fun <T : Any> ifChangedOrNew(old: T?, new: T, block: (T) -> Unit) {
  if (old != new) block(new)
}
