/*
 * Enumerates result codes, OK first, then failures by area: setup, arguments and state, room and
 * classroom lifecycle, providers, UI resources, permissions and network. Reordering entries
 * changes their ordinal() values.
 */
package quarero

@Suppress("ENUM_ENTRY_NAME_CASE")
enum class ErrorCode {
    OK
    , NOT_INITIALIZED
    , ALREADY_INITIALIZED
    , INVALID_ARGUMENT
    , INVALID_STATE
    , ROOM_NOT_FOUND
    , CONTRACT_MISMATCH
    , JOIN_ABORTED
    , CLASSROOM_NOT_STARTED
    , CLASSROOM_ENDED
    , CLASSROOM_EXPIRED
    , PROVIDER_NOT_REGISTERED
    , PROVIDER_ERROR
    , IM_PROVIDER_ERROR
    , WHITEBOARD_PROVIDER_ERROR
    , RTC_PROVIDER_ERROR
    , LIVE_PROVIDER_ERROR
    , UI_RESOURCE_ERROR
    , NOT_IMPLEMENTED
    , INTERNAL
    , PERMISSION_DENIED
    , NETWORK_ERROR
    ;
    companion object
}
