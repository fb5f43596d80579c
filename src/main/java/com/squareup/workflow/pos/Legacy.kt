package com.squareup.workflow.pos

/** A rendering of the older screen protocol, kept around the [screen] it shows. */
class Legacy<out T : Any>(val screen: T)

/** The rendering inside one [Legacy] wrapper, or this rendering when it has none. */
fun Any.legacyShallowUnwrap(): Any = if (this is Legacy<*>) screen else this
