package com.squareup.ui.market.core.components.properties

object Header {
  /** Where a header puts its title: [COMPACT] is in the row of its accessories. */
  enum class TitleLayoutMode { COMPACT }
}
