/*
 * Toast kinds; mapToastStyle gives each its own icon colour.
 */
package com.squareup.ui.market.core.components.toasts

enum class ToastType { ERROR, INFO, SUCCESS, WARNING, INSIGHT }
