// Stand-in for the maker's workflow1 UI library: the marker type of renderings that are shown as screens.
package com.squareup.workflow1.ui

/** A rendering that a view or composable shows. */
interface Screen
