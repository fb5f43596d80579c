package com.squareup.ui.model.resources

import android.content.Context

/** Text the design system hands to views, resolved (from resources, say) where it is shown. */
fun interface TextModel<out T : CharSequence> {
  fun evaluate(context: Context): T
}
