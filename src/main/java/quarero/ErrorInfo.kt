/*
 * Holds an ErrorCode together with its message text; both fields are mutable vars.
 */
package quarero

data class ErrorInfo (
    var `code`: ErrorCode
    , var `message`: String
) {
    companion object
}
