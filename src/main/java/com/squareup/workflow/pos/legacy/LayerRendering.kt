package com.squareup.workflow.pos.legacy

/** A rendering shown in a layer of the container, known by its [renderingName]. */
interface LayerRendering {
  val renderingName: String
}
