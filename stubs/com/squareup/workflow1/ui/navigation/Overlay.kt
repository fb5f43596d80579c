// Stand-in for the maker's workflow1 UI navigation library: overlays, shown over a body as Android dialogs.
package com.squareup.workflow1.ui.navigation

import android.app.Dialog
import android.content.Context
import com.squareup.workflow1.ui.ViewEnvironment
import com.squareup.workflow1.ui.ViewRegistry
import kotlin.reflect.KClass

/** A rendering shown over a body, in a window of its own. */
interface Overlay

/** An overlay that blocks the body and the overlays under it. */
interface ModalOverlay : Overlay

/** An overlay that says how it is shown as an Android dialog. */
interface AndroidOverlay<O : AndroidOverlay<O>> : Overlay {
  val dialogFactory: OverlayDialogFactory<O>
}

/** Builds the dialog that shows the overlays of [type]. */
interface OverlayDialogFactory<O : Overlay> : ViewRegistry.Entry<O> {
  override val type: KClass<in O>

  fun buildDialog(initialRendering: O, initialEnvironment: ViewEnvironment, context: Context): OverlayDialogHolder<O>

  companion object
}

/** A [dialog] and the runner that shows each new overlay in it. */
class OverlayDialogHolder<in O : Overlay>(
  val dialog: Dialog,
  private val runner: (O, ViewEnvironment) -> Unit,
) {
  fun show(overlay: O, environment: ViewEnvironment) = runner(overlay, environment)
}
