/*
 * Tests for MarketStateColors and StateValueSelector, which pick a value for a set of Android
 * state attributes. The first test pins the precedence among the named colour slots. It also
 * covers combined states that have no slot of their own and fall back to one that does. The second
 * test covers a state set that no entry matches. It also checks that a default assigned inside a
 * StateValueSelector builder replaces the constructor's default.
 */
package com.squareup.ui.market.core.graphics

import android.R.attr.state_checked
import android.R.attr.state_enabled
import android.R.attr.state_hovered
import android.R.attr.state_pressed
import com.squareup.ui.market.core.stateful.StateValueSelector
import com.squareup.ui.model.resources.States
import org.junit.Assert.assertEquals
import org.junit.Test

class MarketStateColorsTest {
  /**
   * Each slot gets a distinct colour, so every assertion shows exactly which slot was chosen.
   */
  private val normal = MarketColor("#888888")
  private val disabled = MarketColor("#CCCCCC")
  private val pressed = MarketColor("#222222")
  private val hovered = MarketColor("#444444")
  private val checked = MarketColor("#0000FF")
  private val error = MarketColor("#FF0000")

  @Test fun picksTheColorOfTheFirstMatchingStateSet() {
    val colors = MarketStateColors(
      normal = normal,
      disabled = disabled,
      pressed = pressed,
      hovered = hovered,
      checked = checked,
      errorNormal = error,
    )
    // state_enabled alone is the plain case and gives normal.
    assertEquals(normal, colors.colorFor(state_enabled))
    assertEquals(pressed, colors.colorFor(state_enabled, state_pressed))
    assertEquals(checked, colors.colorFor(state_enabled, state_checked))
    // Unset combined states inherit: pressed+checked takes checked, error+pressed takes pressed.
    assertEquals(checked, colors.colorFor(state_enabled, state_pressed, state_checked))
    // With no error+pressed slot set, pressed wins over errorNormal.
    assertEquals(pressed, colors.colorFor(state_enabled, States.ERROR, state_pressed))
    // ERROR without pressed does reach errorNormal.
    assertEquals(error, colors.colorFor(state_enabled, States.ERROR))
    // Hovered is listed before pressed, and a set without state_enabled reads as disabled.
    assertEquals(hovered, colors.colorFor(state_enabled, state_hovered, state_pressed))
    // An empty state set lacks state_enabled and so gives disabled.
    assertEquals(disabled, colors.colorFor())
    // Disabled takes precedence over pressed whenever state_enabled is missing.
    assertEquals(disabled, colors.colorFor(state_pressed))
  }

  @Test fun unmatchedStatesFallBackToTheDefault() {
    // The only entry needs state_pressed, so an enabled-only set matches nothing and gets the
    // default.
    val colors = MarketStateColors { add(pressed, state_pressed) }
    assertEquals(MarketColor.TRANSPARENT, colors.colorFor(state_enabled))
    // The constructor sets the default to 1, then the builder sets it to 3. The assertion at 197
    // shows that the builder's value is the one used.
    val sizes = StateValueSelector(default = 1) {
      add(2, state_checked)
      default = 3
    }
    // The checked entry matches although the set also carries state_enabled, which no entry names.
    assertEquals(2, sizes.select(state_checked, state_enabled))
    assertEquals(3, sizes.select(state_enabled))
  }
}
