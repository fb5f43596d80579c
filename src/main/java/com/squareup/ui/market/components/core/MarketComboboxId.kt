package com.squareup.ui.market.components.core

/** The ids ([com.squareup.ui.market.modifiers.marketId]) of a combobox's parts. */
object MarketComboboxId {
  const val DropdownId = "MarketComboboxDropdown"
  const val SearchFieldId = "MarketComboboxSearchField"
  const val SelectFieldId = "MarketComboboxSelectField"
}
