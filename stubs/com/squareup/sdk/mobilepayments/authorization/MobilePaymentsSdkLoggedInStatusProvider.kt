// Stand-in for the SDK's sign-in service: a merchant signed in at a location, or no one.
package com.squareup.sdk.mobilepayments.authorization

class MobilePaymentsSdkLoggedInStatusProvider {
  private var status: LoggedInStatus = LoggedInStatus.LoggedOut

  fun signIn(locationName: String) {
    status = LoggedInStatus.LoggedIn(AccountStatusInfo(MerchantLocationInfo(locationName)))
  }

  fun lastLoggedInStatus(): LoggedInStatus = status

  sealed class LoggedInStatus {
    data class LoggedIn(val accountStatusInfo: AccountStatusInfo) : LoggedInStatus()

    data object LoggedOut : LoggedInStatus()
  }

  data class AccountStatusInfo(val merchantLocationInfo: MerchantLocationInfo)

  data class MerchantLocationInfo(val locationName: String)
}
