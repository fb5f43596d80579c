// Stand-in for the maker's published `logcat` library: only the members this project calls.
package logcat

/** Receives each log that a [logcat] call lets through. */
interface LogcatLogger {
  fun isLoggable(priority: LogPriority): Boolean = true

  fun log(priority: LogPriority, tag: String, message: String)

  companion object {
    @Volatile var loggers: List<LogcatLogger> = emptyList()
      private set

    @Volatile var observer: LogcatObserver? = null

    val isInstalled: Boolean get() = loggers.isNotEmpty()

    fun install(logger: LogcatLogger) {
      loggers = loggers + logger
    }

    fun uninstall() {
      loggers = emptyList()
      observer = null
    }
  }
}

/** Told before and after each log is handed to the loggers. */
interface LogcatObserver {
  fun beforeLog(priority: LogPriority, tag: String)

  fun afterLog(priority: LogPriority, tag: String)
}
