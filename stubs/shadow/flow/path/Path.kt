// Stand-in for the maker's (shaded) Flow navigation library: the path of a legacy screen, which a
// context built for that screen carries as a system service.
package shadow.flow.path

import android.content.Context

abstract class Path {
  companion object {
    /** The name under which a context built for a legacy screen gives its [Path]. */
    const val SERVICE_NAME = "shadow.flow.path.Path"

    /** True when [context] was built for a legacy screen, that is, it carries a [Path]. */
    @JvmStatic
    fun hasPath(context: Context): Boolean = context.getSystemService(SERVICE_NAME) is Path
  }
}
