// Stand-in for the maker's (shaded) Flow navigation library: the way a traversal goes.
package shadow.flow

/** Which way a traversal goes: [FORWARD] to a new screen, [BACKWARD] to one shown before. */
enum class Direction { FORWARD, BACKWARD }
