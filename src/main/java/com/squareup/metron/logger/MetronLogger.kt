package com.squareup.metron.logger

import com.squareup.owners.Team

/** Reports errors to the team that owns the code that raised them. */
fun interface MetronLogger {
  fun error(throwable: Throwable, team: Team, message: String)
}
