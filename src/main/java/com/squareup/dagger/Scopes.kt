package com.squareup.dagger

import kotlin.reflect.KClass

/** The scope of objects that live from the app's start, before the user is known. */
abstract class BootstrapScope private constructor()

/** The scope of objects that live while a merchant is signed in. */
abstract class LoggedInScope private constructor()

/** Binds the class into the multibound set of scoped services of [scope]. */
@Target(AnnotationTarget.CLASS)
annotation class ContributesMultibindingScoped(val scope: KClass<*>)
