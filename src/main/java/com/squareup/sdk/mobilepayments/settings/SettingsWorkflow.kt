package com.squareup.sdk.mobilepayments.settings

import com.squareup.container.inversion.MarketStack
import com.squareup.workflow1.Workflow

/** The SDK's settings: readers, pairing and what the SDK runs as; emits [SettingsOutput.SettingsFinished] when left. */
interface SettingsWorkflow : Workflow<Unit, SettingsOutput, MarketStack<MobileSettingsSdkScreen, *>>

sealed class SettingsOutput {
  data object SettingsFinished : SettingsOutput()
}

sealed class SettingsWorkflowLogEvent {
  data class SettingsWorkflowRenderEvent(val state: String) : SettingsWorkflowLogEvent()
}

/** The servers the SDK works against. */
enum class Environment {
  PRODUCTION,
  SANDBOX,
}

/** The version of the security requirements this build of the SDK complies with. */
class SecurityComplianceVersionProvider(val securityComplianceVersion: String)
