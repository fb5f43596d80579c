package com.squareup.ui.market.core.stateful

import com.squareup.ui.model.resources.MutableCompatibleKeyMap
import com.squareup.ui.model.resources.States

open class StateValueSelector<T : Any> internal constructor(
  internal val statesToResourceMap: MutableCompatibleKeyMap<T>
) {

  /**
   * Constructor providing default color/resource values for each common state.  When selecting for
   * a state, if a more specific value isn't provided, the nearest matching state default will be
   * utilized.
   */
  constructor(
    normal: T,
    disabled: T = normal,
    pressed: T = normal,
    focused: T = normal,
    hovered: T = normal,
    errorNormal: T = normal,
    errorFocused: T = focused,
    errorPressed: T = pressed,
    checked: T = normal,
    pressedChecked: T = checked,
    disabledChecked: T = disabled,
    hoveredChecked: T = hovered
  ) : this(normal, {
    // Entries follow the same order as MarketStateColors, with combined states before the single
    // states they contain. A negated attribute such as -state_enabled follows the Android
    // state-list convention for a state that is not set.
    add(hoveredChecked, android.R.attr.state_hovered, android.R.attr.state_checked)
    add(disabledChecked, -android.R.attr.state_enabled, android.R.attr.state_checked)
    add(disabled, -android.R.attr.state_enabled)
    add(pressedChecked, android.R.attr.state_pressed, android.R.attr.state_checked)
    add(checked, android.R.attr.state_checked)
    add(hovered, android.R.attr.state_hovered)
    add(errorPressed, States.ERROR, android.R.attr.state_pressed)
    add(pressed, android.R.attr.state_pressed)
    add(errorFocused, States.ERROR, android.R.attr.state_focused)
    add(focused, android.R.attr.state_focused)
    add(errorNormal, States.ERROR)
    add(normal)

    // When no entry matches, select returns normal.
    default = normal
  })

  constructor(
    default: T,
    block: Builder<T>.() -> Unit
  ) : this(
      Builder<T>(default).apply(block).createMap()
  )

  class Builder<T : Any>(initialDefault: T) {
    private val stateToResourceMap: MutableCompatibleKeyMap<T> = MutableCompatibleKeyMap(
        defaultValue = initialDefault
    )

    fun add(
      value: T,
      vararg resourceStates: Int
    ) {
      stateToResourceMap.put(resourceStates, value)
    }

    // Reads and writes go straight to the map's defaultValue, so setting it inside the block
    // changes the fallback that select returns.
    var default: T by stateToResourceMap::defaultValue

    // Returns the builder's own map, not a copy, so later add calls on this builder would change
    // the built selector.
    internal fun createMap(): MutableCompatibleKeyMap<T> {
      return stateToResourceMap
    }
  }

  /**
   * Selects the value for the given state flags, or the default value if no match is found.
   */
  fun select(vararg statesForQueryKey: Int): T = statesToResourceMap.getValueOrDefault(statesForQueryKey)
}
