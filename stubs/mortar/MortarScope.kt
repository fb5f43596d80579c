// Stand-in for the maker's published `mortar` library: a scope that services register with, told when it
// is entered and destroyed.
package mortar

class MortarScope(val name: String = "root") {
  private val services = mutableListOf<Scoped>()

  var isDestroyed: Boolean = false
    private set

  fun register(scoped: Scoped) {
    check(!isDestroyed) { "Scope $name is destroyed" }
    if (scoped !in services) {
      services += scoped
      scoped.onEnterScope(this)
    }
  }

  fun destroy() {
    if (isDestroyed) return
    isDestroyed = true
    services.toList().asReversed().forEach { it.onExitScope() }
    services.clear()
  }
}

interface Scoped {
  fun onEnterScope(scope: MortarScope) {}

  fun onExitScope() {}
}
