// Stand-in for the maker's published okhttp library: `okhttp3.Headers`, which this project uses only as a type.
package okhttp3

/** The header lines of an HTTP response, as name/value pairs in order. */
class Headers(private val namesAndValues: List<Pair<String, String>>) {
  operator fun get(name: String): String? =
    namesAndValues.lastOrNull { it.first.equals(name, ignoreCase = true) }?.second

  override fun equals(other: Any?): Boolean = other is Headers && other.namesAndValues == namesAndValues

  override fun hashCode(): Int = namesAndValues.hashCode()

  override fun toString(): String = namesAndValues.joinToString("\n") { "${it.first}: ${it.second}" }
}
