/*
 * Declares the JNA binding to the quarero native library and builds it once, on first use.
 * INSTANCE loads the library twice: first as IntegrityCheckingUniffiLib, whose handle goes through
 * uniffiCheckContractApiVersion and uniffiCheckApiChecksums, then as UniffiLib, the handle that
 * every later native call goes through. Each edusdkclient call takes a Pointer handle and a
 * trailing UniffiRustCallStatus, and its buffer-shaped arguments and results cross as
 * RustBuffer.ByValue. The rustbuffer functions manage those buffers, and the rust_future families
 * give each result type a poll, complete, free sequence. CLEANER lazily holds the UniffiCleaner
 * from UniffiCleaner.create().
 */
package quarero

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA maps each method to the exported symbol of the same name, matching by name, parameter order
 * and types only, while parameter names play no part. The symbol is looked up on first invocation,
 * so a renamed method fails with UnsatisfiedLinkError only when it is called, not when INSTANCE
 * loads, and a wrong parameter type is passed without any check.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * The default lazy is synchronized, so concurrent first accesses load only once. If any
         * step throws, the exception reaches that caller and nothing is cached, so the next access
         * reruns both loads and both checks.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // Both Native.load calls resolve their library through findLibraryName from this one
            // value, so the checked library and the one used for calls come from the same
            // component name.
            val componentName = "quarero"
            // Load the library using the integrity-checking subclass.
            val lib =
                Native.load(
                    findLibraryName(componentName),
                    IntegrityCheckingUniffiLib::class.java,
                ) as IntegrityCheckingUniffiLib
            // The checks receive the IntegrityCheckingUniffiLib handle, not a UniffiLib, and run
            // in this order. If either one throws, the initializer stops before the second load,
            // so INSTANCE never holds a library that skipped them.
            uniffiCheckContractApiVersion(lib)
            uniffiCheckApiChecksums(lib)
            // After integrity checks pass, load the raw interface for FFI calls.
            val result =
                Native.load(
                    findLibraryName(componentName),
                    UniffiLib::class.java,
                ) as UniffiLib

            // Only this second handle is kept. The integrity-checking handle stays local and is
            // used for nothing after the two checks.
            result
        }

        /**
         * This lazy is separate from INSTANCE, so reading CLEANER neither loads nor checks the
         * native library, and once created the same UniffiCleaner comes back on every access.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * Takes an existing handle and returns a Pointer of its own. Like a handle from the
     * constructor, that Pointer should be passed to the free call exactly once and not used after
     * that.
     */
    fun uniffi_quarero_headless_fn_clone_edusdkclient(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Releases the given handle. Calling any method with that Pointer afterwards, or freeing it
     * twice, hands a stale handle to native code.
     */
    fun uniffi_quarero_headless_fn_free_edusdkclient(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * This is the only edusdkclient function without a ptr, so it yields the first handle that
     * clone and every method call start from.
     */
    fun uniffi_quarero_headless_fn_constructor_edusdkclient_new(
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * RustBuffer.ByValue makes JNA copy the struct into the call instead of passing a pointer to
     * it, and the same holds for every buffer argument below.
     */
    fun uniffi_quarero_headless_fn_method_edusdkclient_apply_backend_join(
        `ptr`: Pointer,
        `payloadJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Both buffers have the same type, so swapping domain and payloadJson still compiles and
     * links. Their order here has to match the native signature.
     */
    fun uniffi_quarero_headless_fn_method_edusdkclient_apply_provider_event(
        `ptr`: Pointer,
        `domain`: RustBuffer.ByValue,
        `payloadJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_approve_user_on_stage(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Returns a RustBuffer by value, which the caller then holds and must release through
     * ffi_quarero_headless_rustbuffer_free once it has been read. The same applies to every buffer
     * result in this interface.
     */
    fun uniffi_quarero_headless_fn_method_edusdkclient_backend_snapshot(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_quarero_headless_fn_method_edusdkclient_classroom_timer(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_quarero_headless_fn_method_edusdkclient_complete_host_effect(
        `ptr`: Pointer,
        `resultJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_complete_telemetry_effect(
        `ptr`: Pointer,
        `resultJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_dismiss_media_open_hint(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_end_class(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_flush_telemetry(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The grant and revoke families share one shape of handle, one buffer and status, so they
     * differ only by symbol name. Calling the wrong method compiles and runs a different native
     * action.
     */
    fun uniffi_quarero_headless_fn_method_edusdkclient_grant_camera_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_grant_microphone_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_grant_screen_share_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_grant_user_message_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_grant_whiteboard_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_im_messages(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_quarero_headless_fn_method_edusdkclient_init(
        `ptr`: Pointer,
        `config`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_interaction_policy_json(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_quarero_headless_fn_method_edusdkclient_invite_user_on_stage(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Three same-typed buffers come in the order roomId, userId, displayName, and nothing in the
     * types stops a caller from swapping them.
     */
    fun uniffi_quarero_headless_fn_method_edusdkclient_join_room(
        `ptr`: Pointer,
        `roomId`: RustBuffer.ByValue,
        `userId`: RustBuffer.ByValue,
        `displayName`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_leave_room(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_lift_all_message_mute(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_load_member_permissions(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_load_members(
        `ptr`: Pointer,
        `cursor`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_media_open_hint_json(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_quarero_headless_fn_method_edusdkclient_member_action_policy_json(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The flag crosses as a raw Byte, with no Boolean conversion by JNA, so the byte values the
     * caller uses for true and false must match what the native side reads.
     */
    fun uniffi_quarero_headless_fn_method_edusdkclient_mute_audio(
        `ptr`: Pointer,
        `muted`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_mute_user_camera(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_mute_user_microphone(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_mute_video(
        `ptr`: Pointer,
        `muted`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_poll_events(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_quarero_headless_fn_method_edusdkclient_poll_host_effects(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_quarero_headless_fn_method_edusdkclient_poll_telemetry_effects(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_quarero_headless_fn_method_edusdkclient_prompt_user_open_camera(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_prompt_user_open_microphone(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_reject_user_on_stage(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_remove_user_from_stage(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_revoke_all_message_permission(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_revoke_camera_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_revoke_microphone_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_revoke_screen_share_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_revoke_user_message_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_revoke_whiteboard_permission(
        `ptr`: Pointer,
        `userId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_room_state(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_quarero_headless_fn_method_edusdkclient_send_im_message(
        `ptr`: Pointer,
        `content`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_send_whiteboard_live_stroke(
        `ptr`: Pointer,
        `payloadJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_send_whiteboard_sync(
        `ptr`: Pointer,
        `payloadJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_shutdown(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_start_class(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_user_cancel_hand(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_user_leave_stage(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_quarero_headless_fn_method_edusdkclient_user_raise_hand(
        `ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Requests a new native buffer of size bytes, with size crossing as a 64-bit Long. The caller
     * owns the result until it is passed to the free function.
     */
    fun ffi_quarero_headless_rustbuffer_alloc(
        `size`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Builds a RustBuffer from a ForeignBytes struct passed by value. The returned buffer is then
     * owned by the caller and freed like any other.
     */
    fun ffi_quarero_headless_rustbuffer_from_bytes(
        `bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The buffer goes in by value, so the Kotlin struct still holds the same fields afterwards.
     * The caller must not read or free it again.
     */
    fun ffi_quarero_headless_rustbuffer_free(
        `buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Because buf goes in by value, this call cannot update the caller's struct. The returned
     * RustBuffer must replace the old value in the caller.
     */
    fun ffi_quarero_headless_rustbuffer_reserve(
        `buf`: RustBuffer.ByValue,
        `additional`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Each result type has four functions that share one Long handle. poll registers callback,
     * which native code invokes with callbackData, and is repeated until the future is ready.
     * complete then takes the result and fills the status, and free releases the handle last. None
     * of poll, cancel or free takes a UniffiRustCallStatus.
     */
    fun ffi_quarero_headless_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    /**
     * Cancelling does not replace freeing, so the handle still goes to the matching free
     * afterwards.
     */
    fun ffi_quarero_headless_rust_future_cancel_u8(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_u8(
        `handle`: Long,
    ): Unit

    /**
     * An unsigned u8 comes back in a signed Byte, so values above 127 read as negative. A native
     * 200 arrives as -56, and toUByte() or masking with 0xFF recovers it.
     */
    fun ffi_quarero_headless_rust_future_complete_u8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_quarero_headless_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_i8(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_i8(
        `handle`: Long,
    ): Unit

    /**
     * Uses the same Byte as the u8 variant, so the two differ only in the symbol called, and
     * choosing the wrong one still compiles and links.
     */
    fun ffi_quarero_headless_rust_future_complete_i8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    fun ffi_quarero_headless_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_u16(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_u16(
        `handle`: Long,
    ): Unit

    /**
     * An unsigned u16 uses Short, so a native 40000 arrives as -25536.
     */
    fun ffi_quarero_headless_rust_future_complete_u16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_quarero_headless_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_i16(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_i16(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_complete_i16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short

    fun ffi_quarero_headless_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_u32(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_u32(
        `handle`: Long,
    ): Unit

    /**
     * An unsigned u32 uses Int, so 4,000,000,000 reads as -294,967,296 until it is converted with
     * toUInt().
     */
    fun ffi_quarero_headless_rust_future_complete_u32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_quarero_headless_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_i32(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_i32(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_complete_i32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int

    fun ffi_quarero_headless_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_u64(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_u64(
        `handle`: Long,
    ): Unit

    /**
     * An unsigned u64 uses Long, so values of 2^63 and above read as negative and need toULong().
     */
    fun ffi_quarero_headless_rust_future_complete_u64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_quarero_headless_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_i64(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_i64(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_complete_i64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun ffi_quarero_headless_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_f32(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_f32(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_complete_f32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float

    fun ffi_quarero_headless_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_f64(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_f64(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_complete_f64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double

    fun ffi_quarero_headless_rust_future_poll_pointer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_pointer(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_pointer(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_complete_pointer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun ffi_quarero_headless_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_rust_buffer(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_rust_buffer(
        `handle`: Long,
    ): Unit

    /**
     * The completed RustBuffer belongs to the caller, who releases it with
     * ffi_quarero_headless_rustbuffer_free in addition to freeing the future handle.
     */
    fun ffi_quarero_headless_rust_future_complete_rust_buffer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun ffi_quarero_headless_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_cancel_void(
        `handle`: Long,
    ): Unit

    fun ffi_quarero_headless_rust_future_free_void(
        `handle`: Long,
    ): Unit

    /**
     * There is no result to take here, but complete is still called because the status it fills is
     * the only place this interface gives a void future to report an error.
     */
    fun ffi_quarero_headless_rust_future_complete_void(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
}
