/*
 * Colors.coreTokens reads lightTokens for LIGHT, darkTokens for every other mode.
 */
package com.squareup.ui.market.designtokens.core

enum class ColorMode { LIGHT, DARK }
