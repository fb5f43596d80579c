package com.squareup.util

import dev.zacsweers.metro.Qualifier
import java.util.Locale

/** The version name of the product, as it is shown to users. */
@Qualifier
annotation class ProductVersionName

/** This string with its first letter in upper case. */
fun String.capitalize(): String = replaceFirstChar { it.titlecase(Locale.ROOT) }

/** This string with each special space (no-break, narrow, thin …) turned into a plain one. */
fun String.replaceSpecialSpaceWithSimpleSpace(): String = replace(SPECIAL_SPACE, " ")

private val SPECIAL_SPACE = Regex("""[\p{Zs}&&[^ ]]""")
