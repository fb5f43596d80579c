package com.squareup.sdk.mobilepayments.refund.ui

import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineOutput
import com.squareup.sdk.mobilepayments.refund.engine.RefundEngineProperties
import com.squareup.sdk.mobilepayments.refund.engine.RefundError
import com.squareup.sdk.mobilepayments.shared.ui.MobilePaymentsSdkScreen
import com.squareup.textdata.TextData
import com.squareup.textdata.asTextData
import com.squareup.workflow1.Workflow

/** Runs a refund and shows it to the buyer; passes the refund engine's outputs up. */
interface RefundUiWorkflow : Workflow<RefundEngineProperties, RefundEngineOutput, MobilePaymentsSdkScreen>

sealed class RefundUiWorkflowLogEvent {
  data class RefundEngineOutputEvent(val output: String) : RefundUiWorkflowLogEvent()

  data class PinPadOutputEvent(val output: String) : RefundUiWorkflowLogEvent()
}

/** The error's title, and its detail when it has one. */
fun toTitleAndSubtitle(reason: RefundError): Pair<TextData<CharSequence>, TextData<CharSequence>?> =
  reason.title.asTextData() to reason.detail?.asTextData()

/** One line for the error: its detail, or its title when it has none. */
fun toSubtitle(reason: RefundError): TextData<CharSequence> = (reason.detail ?: reason.title).asTextData()
