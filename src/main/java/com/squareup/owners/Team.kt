package com.squareup.owners

/** The team that owns a piece of code. */
enum class Team {
  CONNECTED_DEVICES,
}
