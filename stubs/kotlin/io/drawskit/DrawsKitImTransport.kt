// Stand-in for DrawsKit's IM transport interface (io.drawskit, not served here): the board sends
// its sync payloads through it and registers one handler for what arrives.
package io.drawskit

interface DrawsKitImTransport {
    fun send(payload: Any)

    fun onMessage(handler: (Any) -> Unit)

    fun destroy()
}
