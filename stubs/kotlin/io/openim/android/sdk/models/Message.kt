// Stand-in for the OpenIM Android SDK's models (not served here): the fields the OpenIM adapter
// reads and sets. Plain classes with defaults, so Gson can build them from JSON.
package io.openim.android.sdk.models

class InitConfig(
    var apiAddr: String,
    var wsAddr: String,
    var dataDir: String,
) {
    var logLevel: Int = 6
    var isLogStandardOutput: Boolean = true
}

class TextElem(var content: String? = null)

class CustomElem(
    var data: String? = null,
    var extension: String? = null,
    var description: String? = null,
)

class Message(
    var clientMsgID: String? = null,
    var sendID: String = "",
    var groupID: String? = null,
    var sessionType: Int = 0,
    var contentType: Int = 0,
    var sendTime: Long = 0,
    var textElem: TextElem? = null,
    var customElem: CustomElem? = null,
)
