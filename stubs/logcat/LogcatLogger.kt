// Stand-in for the maker's published `logcat` library: only the members this project calls.
package logcat

/** Receives each log that a [logcat] call lets through. */
interface LogcatLogger {
  fun isLoggable(priority: LogPriority): Boolean = true

  fun log(priority: LogPriority, tag: String, message: String)

  companion object {
    @Volatile var loggers: List<LogcatLogger> = emptyList()
      private set

    fun install(logger: LogcatLogger) {
      loggers = loggers + logger
    }

    fun uninstall() {
      loggers = emptyList()
    }
  }
}
