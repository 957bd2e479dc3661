/*
 * Wraps a Rust-side client object reached through JNA and exposes each of its operations as a
 * Kotlin method. Every operation runs inside callWithPointer, which raises a reference counter and
 * hands a freshly cloned handle to a UniffiLib native function, along with any arguments lowered
 * by FfiConverter objects, then drops the count again; results, where a method has one, are lifted
 * back into Kotlin types. The counter starts at 1 for the owner, and destroy or close gives up
 * that share once. Whichever release brings the count to zero runs the registered clean action
 * that frees the native object. Most operations report native errors as QuareroException, while
 * the telemetry calls use a wrapper with no error type.
 */
package quarero

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class QuareroClient: Disposable, AutoCloseable, QuareroClientInterface {
    /**
     * Holds the native handle; it is null only for an object built with the NoPointer constructor,
     * and uniffiClonePointer then fails on its non-null assertion.
     */
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Ensures the owner's share of callCounter is released at most once, however many times
     * destroy or close is called and from however many threads.
     */
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Counts the owner's share (the initial 1) plus one for each call in flight. Example: idle is
     * 1, one running call makes it 2, destroy during that call drops it to 1, and the call's
     * finally drops it to 0 and frees the native object.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * Registers a clean action that holds only the pointer, so UniffiLib.CLEANER can free the
     * native object without keeping this wrapper reachable.
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // This must come before the registration below, because the UniffiCleanAction there reads
        // this property; with it null, the action's run skips the native free.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Calls the native constructor through uniffiRustCall and passes the returned pointer to the
     * primary constructor, so a new client is registered for cleaning like any other.
     */
    constructor() :
        this(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_constructor_edusdkclient_new(
        _status)
}
            )

    /**
     * Disconnect the object from the underlying Rust object.
     *
     * It can be called more than once, but once called, interactions with the object are no longer
     * possible.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This runs only when no call is in flight; otherwise the last finishing
                // callWithPointer sees the count reach zero and does the cleaning.
                cleanable.clean()
            }
        }
    }

    /**
     * Synchronized on the instance, though destroy's compareAndSet already makes repeated or
     * concurrent calls release the owner's share only once.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads the current count on each attempt, so a change by another thread between this
            // read and the compareAndSet below makes the loop retry with the new value.
            val c = this.callCounter.get()
            // Zero means the owner's share is gone and the native object has been or is being
            // freed, so no new call may start.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping past Long.MAX_VALUE into a negative count, which would
            // break the zero check.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a clone from uniffiClonePointer, not the stored pointer; the
            // counter taken above keeps the stored pointer from being freed while that clone is
            // made.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs even when the block throws, so a QuareroException or other failure still
                // gives back the count it took, and a destroy that came during the call is
                // completed here.
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Runs the native free for the pointer captured at registration, with no reference back to
         * the wrapper.
         */
        override fun run() {
            // A null pointer, as with the NoPointer constructor, makes this a no-op.
            pointer?.let { ptr ->
                uniffiRustCall() { status ->
                    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_free_edusdkclient(ptr, status)
                }
            }
        }
    }

    /**
     * Does no counting of its own; it is used inside callWithPointer, where the counter already
     * holds the object alive, and it throws NullPointerException if pointer is null.
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_quarero_headless_fn_clone_edusdkclient(pointer!!, status)
        }
    }

    /**
     * The payload string is lowered and passed on as given; nothing here parses or checks the
     * JSON.
     */
    @Throws(QuareroException::class)
    override fun `applyBackendJoin`(`payloadJson`: kotlin.String) =
        
    callWithPointer {
    // The handler passed here turns an error status from the native function into a
    // QuareroException, which propagates out through callWithPointer after its finally has
    // released the count.
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_apply_backend_join(
        it,
        FfiConverterString.lower(`payloadJson`),
        status,
    )
}
    }
    




    /**
     * Two strings are lowered in argument order, domain then payloadJson; since both are strings,
     * swapping them would not be caught by the compiler.
     */
    @Throws(QuareroException::class)
    override fun `applyProviderEvent`(`domain`: kotlin.String, `payloadJson`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_apply_provider_event(
        it,
        FfiConverterString.lower(`domain`),
        FfiConverterString.lower(`payloadJson`),
        status,
    )
}
    }
    




    /**
     * Like every per-user operation below, only the userId string is lowered and passed with the
     * handle; no check on the id is made on the Kotlin side.
     */
    @Throws(QuareroException::class)
    override fun `approveUserOnStage`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_approve_user_on_stage(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * The raw native result is lifted into BackendSnapshot only after callWithPointer returns, so
     * the conversion runs after the counter has been released.
     */
    @Throws(QuareroException::class)
    override fun `backendSnapshot`(): BackendSnapshot =
        FfiConverterTypeBackendSnapshot.lift(
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_backend_snapshot(
        it,
        status,
    )
}
    })
    




    /**
     * The raw result is lifted into ClassroomTimerSnapshot outside the counted block, as with
     * backendSnapshot.
     */
    @Throws(QuareroException::class)
    override fun `classroomTimer`(): ClassroomTimerSnapshot =
        FfiConverterTypeClassroomTimerSnapshot.lift(
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_classroom_timer(
        it,
        status,
    )
}
    })
    




    /**
     * Forwards resultJson as a lowered string, with no parsing on the Kotlin side.
     */
    @Throws(QuareroException::class)
    override fun `completeHostEffect`(`resultJson`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_complete_host_effect(
        it,
        FfiConverterString.lower(`resultJson`),
        status,
    )
}
    }
    




    /**
     * This method is built on uniffiRustCall with no error type, so it declares no
     * QuareroException, unlike the host-effect counterpart above.
     */
    override fun `completeTelemetryEffect`(`resultJson`: kotlin.String) =
        
    callWithPointer {
    // The count taken by callWithPointer is still given back in its finally if this call throws.
    uniffiRustCall { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_complete_telemetry_effect(
        it,
        FfiConverterString.lower(`resultJson`),
        status,
    )
}
    }
    




    /**
     * Takes no arguments; only the cloned handle and the status reach the native function.
     */
    @Throws(QuareroException::class)
    override fun `dismissMediaOpenHint`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_dismiss_media_open_hint(
        it,
        status,
    )
}
    }
    




    /**
     * Like startClass, it sends only the handle and status; any ordering between the two is not
     * checked on the Kotlin side.
     */
    @Throws(QuareroException::class)
    override fun `endClass`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_end_class(
        it,
        status,
    )
}
    }
    




    /**
     * Like completeTelemetryEffect, this uses uniffiRustCall and declares no QuareroException.
     */
    override fun `flushTelemetry`() =
        
    callWithPointer {
    // Sends only the handle and status.
    uniffiRustCall { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_flush_telemetry(
        it,
        status,
    )
}
    }
    




    /**
     * Each grant…Permission method here has a matching revoke…Permission further down that lowers
     * userId the same way; the pairs differ only in the native function they call.
     */
    @Throws(QuareroException::class)
    override fun `grantCameraPermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_grant_camera_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    @Throws(QuareroException::class)
    override fun `grantMicrophonePermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_grant_microphone_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    @Throws(QuareroException::class)
    override fun `grantScreenSharePermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_grant_screen_share_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    @Throws(QuareroException::class)
    override fun `grantUserMessagePermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_grant_user_message_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    @Throws(QuareroException::class)
    override fun `grantWhiteboardPermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_grant_whiteboard_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * Lifted as a sequence into a non-null List, so an empty native result arrives as an empty
     * list rather than null.
     */
    @Throws(QuareroException::class)
    override fun `imMessages`(): List<ImMessageSnapshot> =
        FfiConverterSequenceTypeImMessageSnapshot.lift(
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_im_messages(
        it,
        status,
    )
}
    })
    




    /**
     * The backticks make this an ordinary method named init rather than an initializer block; the
     * InitConfig is lowered by FfiConverterTypeInitConfig inside the counted block.
     */
    @Throws(QuareroException::class)
    override fun `init`(`config`: InitConfig) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_init(
        it,
        FfiConverterTypeInitConfig.lower(`config`),
        status,
    )
}
    }
    




    /**
     * The policy comes back as a JSON string lifted by FfiConverterString, and nothing on the
     * Kotlin side parses it.
     */
    @Throws(QuareroException::class)
    override fun `interactionPolicyJson`(): kotlin.String =
        FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_interaction_policy_json(
        it,
        status,
    )
}
    })
    




    /**
     * The target user is sent only as its id string.
     */
    @Throws(QuareroException::class)
    override fun `inviteUserOnStage`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_invite_user_on_stage(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * Three strings are lowered in the order roomId, userId, displayName to match the native
     * parameters. Because all three are strings, passing them in the wrong order would compile and
     * send the wrong values.
     */
    @Throws(QuareroException::class)
    override fun `joinRoom`(`roomId`: kotlin.String, `userId`: kotlin.String, `displayName`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_join_room(
        it,
        FfiConverterString.lower(`roomId`),
        FfiConverterString.lower(`userId`),
        FfiConverterString.lower(`displayName`),
        status,
    )
}
    }
    




    /**
     * Sends only the handle and status; it does not release the Kotlin wrapper, which still needs
     * destroy or close.
     */
    @Throws(QuareroException::class)
    override fun `leaveRoom`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_leave_room(
        it,
        status,
    )
}
    }
    




    /**
     * Takes no user argument, unlike the per-user mute calls further down.
     */
    @Throws(QuareroException::class)
    override fun `liftAllMessageMute`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_lift_all_message_mute(
        it,
        status,
    )
}
    }
    




    /**
     * Lowers only userId; any data this loads is not returned here.
     */
    @Throws(QuareroException::class)
    override fun `loadMemberPermissions`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_load_member_permissions(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * The cursor string is lowered as given, so an empty string is passed through like any other
     * value.
     */
    @Throws(QuareroException::class)
    override fun `loadMembers`(`cursor`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_load_members(
        it,
        FfiConverterString.lower(`cursor`),
        status,
    )
}
    }
    




    /**
     * Returns a JSON string lifted after the counted call, like interactionPolicyJson.
     */
    @Throws(QuareroException::class)
    override fun `mediaOpenHintJson`(): kotlin.String =
        FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_media_open_hint_json(
        it,
        status,
    )
}
    })
    




    /**
     * Lowers userId on the way in and lifts a string on the way out, so the policy is reported per
     * member as JSON text.
     */
    @Throws(QuareroException::class)
    override fun `memberActionPolicyJson`(`userId`: kotlin.String): kotlin.String =
        FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_member_action_policy_json(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    })
    




    /**
     * FfiConverterBoolean lowers the flag, so true asks for muted and false for unmuted.
     */
    @Throws(QuareroException::class)
    override fun `muteAudio`(`muted`: kotlin.Boolean) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_mute_audio(
        it,
        FfiConverterBoolean.lower(`muted`),
        status,
    )
}
    }
    




    /**
     * Acts on another user by id, whereas muteVideo below takes only a flag for the caller's own
     * stream.
     */
    @Throws(QuareroException::class)
    override fun `muteUserCamera`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_mute_user_camera(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * Same shape as muteUserCamera, differing only in the native function called.
     */
    @Throws(QuareroException::class)
    override fun `muteUserMicrophone`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_mute_user_microphone(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * Lowers the flag with FfiConverterBoolean, the same way muteAudio does.
     */
    @Throws(QuareroException::class)
    override fun `muteVideo`(`muted`: kotlin.Boolean) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_mute_video(
        it,
        FfiConverterBoolean.lower(`muted`),
        status,
    )
}
    }
    




    /**
     * Every call makes a fresh native call and lifts a new List of Event values from the returned
     * sequence.
     */
    @Throws(QuareroException::class)
    override fun `pollEvents`(): List<Event> =
        FfiConverterSequenceTypeEvent.lift(
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_poll_events(
        it,
        status,
    )
}
    })
    




    /**
     * Each effect is returned as a plain string lifted from the sequence, with no further decoding
     * here.
     */
    @Throws(QuareroException::class)
    override fun `pollHostEffects`(): List<kotlin.String> =
        FfiConverterSequenceString.lift(
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_poll_host_effects(
        it,
        status,
    )
}
    })
    




    /**
     * This is the telemetry counterpart of pollHostEffects. It uses uniffiRustCall without an
     * error type, so no QuareroException is declared. Each string is lifted from the returned
     * sequence.
     */
    override fun `pollTelemetryEffects`(): List<kotlin.String> =
        FfiConverterSequenceString.lift(
    callWithPointer {
    // The native call sits inside callWithPointer, so the handle stays alive while the sequence is
    // produced.
    uniffiRustCall { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_poll_telemetry_effects(
        it,
        status,
    )
}
    })
    




    /**
     * Sends only the target user's id with the handle.
     */
    @Throws(QuareroException::class)
    override fun `promptUserOpenCamera`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_prompt_user_open_camera(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * Same shape as promptUserOpenCamera, differing only in the native function called.
     */
    @Throws(QuareroException::class)
    override fun `promptUserOpenMicrophone`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_prompt_user_open_microphone(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * Sends only the target user's id with the handle.
     */
    @Throws(QuareroException::class)
    override fun `rejectUserOnStage`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_reject_user_on_stage(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * Sends only the target user's id with the handle.
     */
    @Throws(QuareroException::class)
    override fun `removeUserFromStage`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_remove_user_from_stage(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * Takes no user argument, unlike revokeUserMessagePermission below.
     */
    @Throws(QuareroException::class)
    override fun `revokeAllMessagePermission`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_revoke_all_message_permission(
        it,
        status,
    )
}
    }
    




    /**
     * The revoke counterparts lower userId in the same way as the grant methods above.
     */
    @Throws(QuareroException::class)
    override fun `revokeCameraPermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_revoke_camera_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    @Throws(QuareroException::class)
    override fun `revokeMicrophonePermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_revoke_microphone_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    @Throws(QuareroException::class)
    override fun `revokeScreenSharePermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_revoke_screen_share_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    @Throws(QuareroException::class)
    override fun `revokeUserMessagePermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_revoke_user_message_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    @Throws(QuareroException::class)
    override fun `revokeWhiteboardPermission`(`userId`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_revoke_whiteboard_permission(
        it,
        FfiConverterString.lower(`userId`),
        status,
    )
}
    }
    




    /**
     * Lifts the raw native result into RoomState only after the counted block has finished.
     */
    @Throws(QuareroException::class)
    override fun `roomState`(): RoomState =
        FfiConverterTypeRoomState.lift(
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_room_state(
        it,
        status,
    )
}
    })
    




    /**
     * The message content is lowered as given, so empty or very long text is passed on unchanged.
     */
    @Throws(QuareroException::class)
    override fun `sendImMessage`(`content`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_send_im_message(
        it,
        FfiConverterString.lower(`content`),
        status,
    )
}
    }
    




    /**
     * Lowers payloadJson the same way sendWhiteboardSync below does; the two differ only in the
     * native function called.
     */
    @Throws(QuareroException::class)
    override fun `sendWhiteboardLiveStroke`(`payloadJson`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_send_whiteboard_live_stroke(
        it,
        FfiConverterString.lower(`payloadJson`),
        status,
    )
}
    }
    




    /**
     * Forwards payloadJson unparsed.
     */
    @Throws(QuareroException::class)
    override fun `sendWhiteboardSync`(`payloadJson`: kotlin.String) =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_send_whiteboard_sync(
        it,
        FfiConverterString.lower(`payloadJson`),
        status,
    )
}
    }
    




    /**
     * This is a native method call made through callWithPointer; it touches neither wasDestroyed
     * nor the owner's count, so destroy or close is still needed to free the native object.
     */
    @Throws(QuareroException::class)
    override fun `shutdown`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_shutdown(
        it,
        status,
    )
}
    }
    




    /**
     * Sends only the handle and status.
     */
    @Throws(QuareroException::class)
    override fun `startClass`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_start_class(
        it,
        status,
    )
}
    }
    




    /**
     * Sends only the handle and status.
     */
    @Throws(QuareroException::class)
    override fun `userCancelHand`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_user_cancel_hand(
        it,
        status,
    )
}
    }
    




    /**
     * Sends only the handle and status.
     */
    @Throws(QuareroException::class)
    override fun `userLeaveStage`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_user_leave_stage(
        it,
        status,
    )
}
    }
    




    /**
     * As with the other operations that take no arguments, only the cloned handle and the status
     * reach the native function.
     */
    @Throws(QuareroException::class)
    override fun `userRaiseHand`() =
        
    callWithPointer {
    uniffiRustCallWithError(QuareroException) { status ->
    UniffiLib.INSTANCE.uniffi_quarero_headless_fn_method_edusdkclient_user_raise_hand(
        it,
        status,
    )
}
    }
    




    /**
     * An empty companion lets extensions be declared on QuareroClient.Companion.
     */
    companion object
    
}
