// Stand-in for the maker's published `logcat` library: only the members this project calls.
package logcat

/** Logs [message] with the caller's class name as the tag, when a logger is installed and wants it. */
inline fun Any.logcat(
  priority: LogPriority = LogPriority.DEBUG,
  tag: String? = null,
  message: () -> String,
) {
  logcat(tag ?: javaClass.simpleName.ifEmpty { javaClass.name.substringAfterLast('.') }, priority, message)
}

inline fun logcat(
  tag: String,
  priority: LogPriority = LogPriority.DEBUG,
  message: () -> String,
) {
  val loggers = LogcatLogger.loggers.filter { it.isLoggable(priority) }
  if (loggers.isEmpty()) return
  val text = message()
  loggers.forEach { it.log(priority, tag, text) }
}
