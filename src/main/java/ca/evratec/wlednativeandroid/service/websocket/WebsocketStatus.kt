package ca.evratec.wlednativeandroid.service.websocket

enum class WebsocketStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
