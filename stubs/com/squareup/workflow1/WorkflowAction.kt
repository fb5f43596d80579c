// Stand-in for the maker's workflow1 library: actions that update a workflow's state and emit output.
package com.squareup.workflow1

abstract class WorkflowAction<PropsT, StateT, OutputT> {
  inner class Updater internal constructor(val props: PropsT, var state: StateT) {
    internal var output: WorkflowOutput<OutputT>? = null

    fun setOutput(output: OutputT) {
      this.output = WorkflowOutput(output)
    }
  }

  abstract fun Updater.apply()

  /** Applies this action to [state]; returns the new state and the output it set, if any. */
  fun applyTo(props: PropsT, state: StateT): Pair<StateT, WorkflowOutput<OutputT>?> {
    val updater = Updater(props, state)
    updater.apply()
    return updater.state to updater.output
  }

  companion object {
    fun <PropsT, StateT, OutputT> noAction(): WorkflowAction<PropsT, StateT, OutputT> = action("noAction") {}
  }
}

class WorkflowOutput<out OutputT>(val value: OutputT)

fun <PropsT, StateT, OutputT> action(
  name: String = "",
  update: WorkflowAction<PropsT, StateT, OutputT>.Updater.() -> Unit,
): WorkflowAction<PropsT, StateT, OutputT> = object : WorkflowAction<PropsT, StateT, OutputT>() {
  override fun Updater.apply() = update()
  override fun toString() = "action($name)"
}

fun interface Sink<in T> {
  fun send(value: T)
}
