// Stand-in for the maker's workflow1 library: what a workflow may do while rendering.
package com.squareup.workflow1

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

/**
 * Children, workers and side effects are identified by type plus key: rendered again, they keep
 * running; not rendered in a pass, they are cancelled.
 */
interface BaseRenderContext<PropsT, StateT, OutputT> {
  val actionSink: Sink<WorkflowAction<PropsT, StateT, OutputT>>

  fun <ChildPropsT, ChildOutputT, ChildRenderingT> renderChild(
    child: Workflow<ChildPropsT, ChildOutputT, ChildRenderingT>,
    props: ChildPropsT,
    key: String = "",
    handler: (ChildOutputT) -> WorkflowAction<PropsT, StateT, OutputT>,
  ): ChildRenderingT

  fun runningSideEffect(key: String, sideEffect: suspend CoroutineScope.() -> Unit)

  /** Called by [runningWorker], which supplies the worker's output [type]. */
  fun <T> runningWorkerOfType(
    worker: Worker<T>,
    type: KType,
    key: String,
    handler: (T) -> WorkflowAction<PropsT, StateT, OutputT>,
  )

  fun eventHandler(
    name: String = "",
    update: WorkflowAction<PropsT, StateT, OutputT>.Updater.() -> Unit,
  ): () -> Unit = { actionSink.send(action(name, update)) }

  fun <EventT> eventHandler(
    name: String = "",
    update: WorkflowAction<PropsT, StateT, OutputT>.Updater.(EventT) -> Unit,
  ): (EventT) -> Unit = { event -> actionSink.send(action<PropsT, StateT, OutputT>(name) { update(event) }) }
}

inline fun <reified T, PropsT, StateT, OutputT> BaseRenderContext<PropsT, StateT, OutputT>.runningWorker(
  worker: Worker<T>,
  key: String = "",
  noinline handler: (T) -> WorkflowAction<PropsT, StateT, OutputT>,
) = runningWorkerOfType(worker, typeOf<T>(), key, handler)

fun <PropsT, StateT, OutputT, ChildOutputT, ChildRenderingT> BaseRenderContext<PropsT, StateT, OutputT>.renderChild(
  child: Workflow<Unit, ChildOutputT, ChildRenderingT>,
  key: String = "",
  handler: (ChildOutputT) -> WorkflowAction<PropsT, StateT, OutputT>,
): ChildRenderingT = renderChild(child, Unit, key, handler)
