// Stand-in for the maker's workflow1 library: workflow types (run by renderWorkflowIn in Runtime.kt).
package com.squareup.workflow1

/** A composable piece of state machine: props in, outputs up, a rendering out. */
interface Workflow<in PropsT, out OutputT, out RenderingT> {
  fun asStatefulWorkflow():
    StatefulWorkflow<@UnsafeVariance PropsT, *, @UnsafeVariance OutputT, @UnsafeVariance RenderingT>
}

abstract class StatefulWorkflow<PropsT, StateT, OutputT, RenderingT> :
  Workflow<PropsT, OutputT, RenderingT> {
  inner class RenderContext internal constructor(
    base: BaseRenderContext<PropsT, StateT, OutputT>,
  ) : BaseRenderContext<PropsT, StateT, OutputT> by base

  abstract fun initialState(props: PropsT, snapshot: Snapshot?): StateT

  open fun onPropsChanged(old: PropsT, new: PropsT, state: StateT): StateT = state

  abstract fun render(renderProps: PropsT, renderState: StateT, context: RenderContext): RenderingT

  abstract fun snapshotState(state: StateT): Snapshot?

  fun action(
    name: String = "",
    update: WorkflowAction<PropsT, StateT, OutputT>.Updater.() -> Unit,
  ): WorkflowAction<PropsT, StateT, OutputT> = com.squareup.workflow1.action(name, update)

  /** An action that runs [update] only if the state is a [T] when it is applied. */
  inline fun <reified T : StateT> safeAction(
    name: String = "",
    crossinline update: WorkflowAction<PropsT, StateT, OutputT>.Updater.(currentState: T) -> Unit,
  ): WorkflowAction<PropsT, StateT, OutputT> = action(name) { (state as? T)?.let { update(it) } }

  final override fun asStatefulWorkflow() = this
}

abstract class StatelessWorkflow<PropsT, OutputT, RenderingT> : Workflow<PropsT, OutputT, RenderingT> {
  class RenderContext<PropsT, OutputT> internal constructor(
    base: BaseRenderContext<PropsT, Unit, OutputT>,
  ) : BaseRenderContext<PropsT, Unit, OutputT> by base

  abstract fun render(renderProps: PropsT, context: RenderContext<PropsT, OutputT>): RenderingT

  fun action(
    name: String = "",
    update: WorkflowAction<PropsT, Unit, OutputT>.Updater.() -> Unit,
  ): WorkflowAction<PropsT, Unit, OutputT> = com.squareup.workflow1.action(name, update)

  private val stateful = object : StatefulWorkflow<PropsT, Unit, OutputT, RenderingT>() {
    override fun initialState(props: PropsT, snapshot: Snapshot?) = Unit
    override fun render(renderProps: PropsT, renderState: Unit, context: RenderContext) =
      this@StatelessWorkflow.render(renderProps, StatelessWorkflow.RenderContext(context))
    override fun snapshotState(state: Unit): Snapshot? = null
  }

  final override fun asStatefulWorkflow(): StatefulWorkflow<PropsT, *, OutputT, RenderingT> = stateful
}

/** Serialized workflow state; this runtime starts every workflow with a null snapshot. */
class Snapshot(val bytes: ByteArray)
