/*
 * Mutable data holder for client setup: six required strings, including the provider names, and
 * five optional strings that default to null, with generated equality and copy.
 */
package quarero

data class InitConfig(
	var appId: kotlin.String, 
	var backendBaseUrl: kotlin.String, 
	var rtcProvider: kotlin.String, 
	var imProvider: kotlin.String, 
	var liveProvider: kotlin.String, 
	var whiteboardProvider: kotlin.String, 
	var userToken: kotlin.String? = null, 
	var deviceId: kotlin.String? = null, 
	var platform: kotlin.String? = null, 
	var sdkVersion: kotlin.String? = null, 
	var appVersion: kotlin.String? = null
) {
    companion object
}
