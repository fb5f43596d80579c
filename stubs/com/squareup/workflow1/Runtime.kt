// Stand-in for the maker's workflow1 library: the runtime that renders a workflow tree in a coroutine scope.
package com.squareup.workflow1

import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Applies one queued action somewhere in the tree; returns the root's output, if it made one. */
private typealias Event = () -> WorkflowOutput<Any?>?

/**
 * Runs [workflow] as a root in [scope] until the scope ends: renders it with the latest [props],
 * applies each action a worker, side effect, child or event handler produces, re-renders after it,
 * and passes the root's outputs to [onOutput]. Returns the renderings.
 */
fun <PropsT, OutputT, RenderingT> renderWorkflowIn(
  workflow: Workflow<PropsT, OutputT, RenderingT>,
  scope: CoroutineScope,
  props: StateFlow<PropsT>,
  onOutput: suspend (OutputT) -> Unit = {},
): StateFlow<RenderingT> {
  val events = Channel<Event>(Channel.UNLIMITED)
  val root = WorkflowNode<PropsT, Any?, OutputT, RenderingT>(workflow, props.value, scope, events) { WorkflowOutput(it) }
  // The renderings here are bare and no snapshot is taken, unlike the workflow1 library, whose
  // renderWorkflowIn returns a StateFlow of RenderingAndSnapshot, pairing each rendering with a
  // snapshot of the workflow tree.
  val renderings = MutableStateFlow(root.render(workflow, props.value))
  scope.launch {
    launch { props.collect { events.send { null } } }
    for (event in events) {
      val output = event()
      renderings.value = root.render(workflow, props.value)
      @Suppress("UNCHECKED_CAST")
      output?.let { onOutput(it.value as OutputT) }
    }
  }
  return renderings
}

@Suppress("UNCHECKED_CAST")
private class WorkflowNode<P, S, O, R>(
  workflow: Workflow<P, O, R>,
  private var props: P,
  parentScope: CoroutineScope,
  private val events: SendChannel<Event>,
  private val emitOutput: (O) -> WorkflowOutput<Any?>?,
) : BaseRenderContext<P, S, O> {
  private val scope = CoroutineScope(parentScope.coroutineContext + Job(parentScope.coroutineContext[Job]))
  private var stateful = workflow.asStatefulWorkflow() as StatefulWorkflow<P, S, O, R>
  private var state = stateful.initialState(props, null)
  private var alive = true
  private var children = mutableMapOf<String, Child>()
  private var workers = mutableMapOf<String, RunningWorker>()
  private var sideEffects = mutableMapOf<String, Job>()
  private var lastChildren = children
  private var lastWorkers = workers
  private var lastSideEffects = sideEffects

  private inner class Child(workflow: Workflow<*, *, *>, props: Any?) {
    lateinit var handler: (Any?) -> WorkflowAction<P, S, O>
    val node = WorkflowNode<Any?, Any?, Any?, Any?>(workflow as Workflow<Any?, Any?, Any?>, props, scope, events) {
      applyAction(handler(it))
    }
  }

  private inner class RunningWorker(val worker: Worker<*>) {
    lateinit var handler: (Any?) -> WorkflowAction<P, S, O>
    var active = true
    val job = scope.launch { worker.run().collect { value -> enqueue({ active }) { handler(value) } } }

    fun cancel() {
      active = false
      job.cancel()
    }
  }

  fun render(workflow: Workflow<P, O, R>, newProps: P): R {
    stateful = workflow.asStatefulWorkflow() as StatefulWorkflow<P, S, O, R>
    if (newProps != props) {
      state = stateful.onPropsChanged(props, newProps, state)
      props = newProps
    }
    lastChildren = children.also { children = mutableMapOf() }
    lastWorkers = workers.also { workers = mutableMapOf() }
    lastSideEffects = sideEffects.also { sideEffects = mutableMapOf() }
    val rendering = stateful.render(props, state, stateful.RenderContext(this))
    // Whatever this render did not ask for again stops.
    lastChildren.values.forEach { it.node.cancel() }
    lastWorkers.values.forEach { it.cancel() }
    lastSideEffects.values.forEach { it.cancel() }
    return rendering
  }

  fun cancel() {
    alive = false
    children.values.forEach { it.node.cancel() }
    scope.cancel()
  }

  private fun applyAction(action: WorkflowAction<P, S, O>): WorkflowOutput<Any?>? {
    val (newState, output) = action.applyTo(props, state)
    state = newState
    return output?.let { emitOutput(it.value) }
  }

  /** Queues an action, made when it is applied, and dropped if this node or its source stopped. */
  private fun enqueue(isActive: () -> Boolean, action: () -> WorkflowAction<P, S, O>) {
    events.trySend { if (alive && isActive()) applyAction(action()) else null }
  }

  override val actionSink = Sink<WorkflowAction<P, S, O>> { action -> enqueue({ true }) { action } }

  override fun <ChildPropsT, ChildOutputT, ChildRenderingT> renderChild(
    child: Workflow<ChildPropsT, ChildOutputT, ChildRenderingT>,
    props: ChildPropsT,
    key: String,
    handler: (ChildOutputT) -> WorkflowAction<P, S, O>,
  ): ChildRenderingT {
    val id = "${child::class.java.name}/$key"
    require(id !in children) { "Child $id rendered twice in one render" }
    val entry = lastChildren.remove(id) ?: Child(child, props)
    entry.handler = handler as (Any?) -> WorkflowAction<P, S, O>
    children[id] = entry
    return entry.node.render(child as Workflow<Any?, Any?, Any?>, props) as ChildRenderingT
  }

  override fun runningSideEffect(key: String, sideEffect: suspend CoroutineScope.() -> Unit) {
    require(key !in sideEffects) { "Side effect $key rendered twice in one render" }
    sideEffects[key] = lastSideEffects.remove(key) ?: scope.launch(block = sideEffect)
  }

  override fun <T> runningWorkerOfType(
    worker: Worker<T>,
    type: KType,
    key: String,
    handler: (T) -> WorkflowAction<P, S, O>,
  ) {
    val id = "$type/$key"
    require(id !in workers) { "Worker $id rendered twice in one render" }
    val last = lastWorkers.remove(id)
    val entry = if (last != null && worker.doesSameWorkAs(last.worker)) {
      last
    } else {
      last?.cancel()
      RunningWorker(worker)
    }
    entry.handler = handler as (Any?) -> WorkflowAction<P, S, O>
    workers[id] = entry
  }
}
