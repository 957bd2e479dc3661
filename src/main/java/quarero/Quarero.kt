/*
 * Bridges Kotlin calls to the native quarero_headless library through JNA and turns the status
 * record of each call into either a return value or an exception. A call into native code gets a
 * fresh status and runs. The status code then selects one of four outcomes: success, a typed error
 * lifted from the error buffer by a caller-supplied handler, a panic, or an unknown code. In the
 * reverse direction, Kotlin code runs on behalf of native code, catches exceptions and writes a
 * code and an encoded error into the status instead of throwing. Separate checks compare the
 * native contract version and per-function checksums with expected values, and small helpers cover
 * disposal and picking a cleaner.
 */
package quarero

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Status codes shared by both call directions: 0 means success, 1 an expected error whose buffer
 * carries an encoded error value, and 2 an unexpected failure whose buffer carries a message
 * string.
 */
internal const val UNIFFI_CALL_SUCCESS: Byte = 0

internal const val UNIFFI_CALL_ERROR: Byte = 1

internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

/**
 * Creates a fresh status for every call, runs callback with it, and checks the status only after
 * the callback returns, so a value returned by a failed call never reaches the caller. The error
 * type E comes from the supplied handler.
 */
internal inline fun <U, E: Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    var status = UniffiRustCallStatus()
    // The callback must pass this same status object to the native function; the check below reads
    // only what was written into it.
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
private fun<E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // The handler is used only for the error branch; panics and unknown codes become
    // InternalException whatever handler was passed.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // Lifting error_buf into E is the handler's job, so each error type decides how its buffer
        // is read; the lifted exception is thrown as is.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // use the panic message from the buffer if there is one
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // The raw code is put into the message because none of the three checks above matched it.
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that returns a plain value
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Passes UniffiNullRustCallStatusErrorHandler, for native functions that declare no typed
    // error; panics and unrecognized codes still throw InternalException through the shared check.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs Kotlin code on behalf of a native caller: makeCall's result goes to writeReturn, and any
 * Exception is recorded in callStatus rather than thrown back to native code. On success
 * callStatus is not touched, so it keeps the code it already held.
 */
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn sits inside the try as well, so an exception raised while writing the result
        // is reported the same way as one from makeCall.
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // The stored text is e.toString(), the exception's class name followed by its message if
        // it has one, lowered into a string buffer.
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Same flow as uniffiTraitInterfaceCall, but an exception of the declared type E is treated as an
 * expected error and encoded with lowerError; E is reified so the runtime is-check below can name
 * it.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // For example, if makeCall throws an instance of E, the status gets code 1 and
        // lowerError's buffer; if it throws an exception of an unrelated type, it gets code 2 and
        // that exception's toString() text.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

@Synchronized
internal fun findLibraryName(componentName: String): String {
    // A system property can override the native library name
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    // The property key is built from componentName. For example, componentName "quarero" reads
    // uniffi.component.quarero.libraryOverride.
    if (libOverride != null) {
        return libOverride
    }
    // Without an override the result ignores componentName, so every component resolves to the
    // same quarero_headless library.
    return "quarero_headless"
}

/**
 * Resolves the library name, then asks JNA to load that library and bind it to the interface Lib;
 * reification supplies Lib::class.java without a Class parameter. If the library cannot be found,
 * Native.load throws UnsatisfiedLinkError.
 */
private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
 * Compares the contract version these bindings expect with the one the loaded library reports, and
 * throws RuntimeException on any difference.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindingsContractVersion = 29
    // Get the scaffolding contract version by calling into the dylib
    val scaffoldingContractVersion = lib.ffi_quarero_headless_uniffi_contract_version()
    // Only exact equality passes: a library reporting 30 fails just as one reporting 28 does.
    if (bindingsContractVersion != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // One check per native method checksum, with the constructor checked last; the first mismatch
    // throws, so later checks are not reached. Each expected Int literal is converted with
    // toShort() because the native functions return Short and Kotlin does not compare a Short with
    // an Int.
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_apply_backend_join() != 24151.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Negative values need the parentheses: -13648.toShort() parses as unary minus applied after
    // toShort(), and minus on a Short yields an Int, which would not compare with the Short
    // result.
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_apply_provider_event() != (-13648).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_approve_user_on_stage() != (-14956).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_backend_snapshot() != 28889.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_classroom_timer() != 4947.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_complete_host_effect() != 19416.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_complete_telemetry_effect() != (-775).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_dismiss_media_open_hint() != 19891.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_end_class() != (-8571).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_flush_telemetry() != (-16992).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_grant_camera_permission() != 5643.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_grant_microphone_permission() != (-10792).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_grant_screen_share_permission() != 30484.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_grant_user_message_permission() != (-23258).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_grant_whiteboard_permission() != (-987).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_im_messages() != (-14740).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_init() != (-16864).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_interaction_policy_json() != (-22809).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_invite_user_on_stage() != (-14061).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_join_room() != (-3331).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_leave_room() != (-8226).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_lift_all_message_mute() != 3553.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_load_member_permissions() != 15584.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_load_members() != 32302.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_media_open_hint_json() != (-806).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_member_action_policy_json() != 28839.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_mute_audio() != 12400.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_mute_user_camera() != (-18484).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_mute_user_microphone() != 8311.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_mute_video() != 1976.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_poll_events() != (-18533).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_poll_host_effects() != 9971.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_poll_telemetry_effects() != (-17529).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_prompt_user_open_camera() != 30207.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_prompt_user_open_microphone() != (-24355).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_reject_user_on_stage() != 21170.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_remove_user_from_stage() != (-2595).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_revoke_all_message_permission() != 20832.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_revoke_camera_permission() != 30850.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_revoke_microphone_permission() != 26820.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_revoke_screen_share_permission() != (-10884).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_revoke_user_message_permission() != (-21006).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_revoke_whiteboard_permission() != 31125.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_room_state() != (-30098).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_send_im_message() != (-16229).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_send_whiteboard_live_stroke() != 7746.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_send_whiteboard_sync() != 13689.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_shutdown() != 30728.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_start_class() != (-25460).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_user_cancel_hand() != (-13886).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_user_leave_stage() != (-26851).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_quarero_headless_checksum_method_edusdkclient_user_raise_hand() != (-8129).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Every check throws the same message, so finding which function mismatched means comparing
    // the returned values one by one.
    if (lib.uniffi_quarero_headless_checksum_constructor_edusdkclient_new() != 21842.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Accessing the instance loads and checks the native library
public fun uniffiEnsureInitialized() {
    // Only the side effect of reading INSTANCE matters here; the value itself is discarded.
    UniffiLib.INSTANCE
}

/**
 * Runs block on the receiver and then calls destroy on it whether block returned or threw; the
 * block's result or exception reaches the caller unchanged. A null receiver is allowed: block gets
 * null and nothing is destroyed.
 */
public inline fun <T : Disposable?, R> T.use(block: (T) -> R): R =
    try {
        block(this)
    } finally {
        // Anything thrown by destroy is swallowed, so it can neither replace block's result nor
        // hide an exception block already threw.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

// Use java.lang.ref.Cleaner when the runtime has it, the JNA cleaner otherwise
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // The class exists from Java 9 on; on older runtimes Class.forName throws
        // ClassNotFoundException and the JNA cleaner is chosen.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // Only ClassNotFoundException selects this fallback; any other exception from the probe or
        // from creating JavaLangRefCleaner propagates.
        UniffiJnaCleaner()
    }
