/*
 * Maps combinations of Android view state flags to MarketColor values and returns the color for a
 * given set of flags. Colors come from a builder block or from one argument per common state; both
 * produce a key map for the StateValueSelector base, whose select answers colorFor.
 */
package com.squareup.ui.market.core.graphics

import com.squareup.ui.market.core.stateful.StateValueSelector
import com.squareup.ui.model.resources.MutableCompatibleKeyMap
import com.squareup.ui.model.resources.States

class MarketStateColors internal constructor(
  val statesToColorMap: MutableCompatibleKeyMap<MarketColor>
) : StateValueSelector<MarketColor>(statesToColorMap) {

  /**
   * The builder starts with TRANSPARENT as its default, so a block that never sets default gives
   * transparent for unmatched states.
   */
  constructor(
    block: StateValueSelector.Builder<MarketColor>.() -> Unit
  ) : this(
      StateValueSelector.Builder<MarketColor>(MarketColor.TRANSPARENT)
          .apply(block)
          .createMap()
  )

  /**
   * Constructor for building [MarketStateColors], providing a single color for each state. Each color is specified
   * by a default color, followed by any unique color for that state.
   */
  constructor(
    normal: MarketColor,
    disabled: MarketColor = normal,
    pressed: MarketColor = normal,
    focused: MarketColor = normal,
    hovered: MarketColor = normal,
    errorNormal: MarketColor = normal,
    errorFocused: MarketColor = focused,
    errorPressed: MarketColor = pressed,
    checked: MarketColor = normal,
    pressedChecked: MarketColor = checked,
    disabledChecked: MarketColor = disabled,
    hoveredChecked: MarketColor = hovered
  ) : this({
    // Entries are added from two-flag combinations down to the empty key; -state_enabled is
    // Android's negated form meaning not enabled.
    add(hoveredChecked, android.R.attr.state_hovered, android.R.attr.state_checked)
    add(disabledChecked, -android.R.attr.state_enabled, android.R.attr.state_checked)
    add(disabled, -android.R.attr.state_enabled)
    add(pressedChecked, android.R.attr.state_pressed, android.R.attr.state_checked)
    add(checked, android.R.attr.state_checked)
    add(hovered, android.R.attr.state_hovered)
    add(errorPressed, States.ERROR, android.R.attr.state_pressed)
    // With only normal A and pressed B, errorPressed becomes B, but pressedChecked follows checked
    // and becomes A.
    add(pressed, android.R.attr.state_pressed)
    add(errorFocused, States.ERROR, android.R.attr.state_focused)
    add(focused, android.R.attr.state_focused)
    add(errorNormal, States.ERROR)
    add(normal)
    // Overrides the TRANSPARENT default, so unmatched queries return normal.
    default = normal
  })

  /**
   * Queries for a color using multiple state flags.
   */
  fun colorFor(vararg statesForQueryKey: Int): MarketColor = select(*statesForQueryKey)
}
