/*
 * Declares the native entry points that JNA binds when this interface is loaded as a Library. One
 * call returns the FFI contract version as a 32-bit Int. Each of the others takes no argument and
 * returns a 16-bit Short for one edusdkclient method or its constructor. JNA resolves each Kotlin
 * method to the exported C symbol with exactly the same name, so the interface holds no state and
 * its calls can come in any order.
 */
package quarero

import com.sun.jna.Library

// A JNA Library to expose the extern-C FFI definitions.

internal interface IntegrityCheckingUniffiLib : Library {
    /**
     * Maps to a C function returning a 32-bit integer. The value identifies the FFI contract the
     * native library was built for, so a caller can detect a library built against a different
     * scaffolding before calling anything else. Renaming this method changes the symbol JNA looks
     * up.
     */
    fun ffi_quarero_headless_uniffi_contract_version( 
    ): Int

    /**
     * The method name is the lookup key: JNA finds a native function of exactly this name. If the
     * loaded library lacks it, JNA raises an UnsatisfiedLinkError when the method is called, not
     * when the library loads. Every checksum function here has the same shape, no parameters and a
     * Short result matching a C 16-bit integer. Adding a method to the native client therefore
     * means adding one more declaration of this form with the matching symbol.
     */
    fun uniffi_quarero_headless_checksum_method_edusdkclient_apply_backend_join( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_apply_provider_event( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_approve_user_on_stage( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_backend_snapshot( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_classroom_timer( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_complete_host_effect( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_complete_telemetry_effect( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_dismiss_media_open_hint( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_end_class( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_flush_telemetry( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_grant_camera_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_grant_microphone_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_grant_screen_share_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_grant_user_message_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_grant_whiteboard_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_im_messages( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_init( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_interaction_policy_json( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_invite_user_on_stage( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_join_room( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_leave_room( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_lift_all_message_mute( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_load_member_permissions( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_load_members( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_media_open_hint_json( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_member_action_policy_json( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_mute_audio( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_mute_user_camera( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_mute_user_microphone( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_mute_video( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_poll_events( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_poll_host_effects( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_poll_telemetry_effects( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_prompt_user_open_camera( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_prompt_user_open_microphone( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_reject_user_on_stage( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_remove_user_from_stage( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_revoke_all_message_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_revoke_camera_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_revoke_microphone_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_revoke_screen_share_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_revoke_user_message_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_revoke_whiteboard_permission( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_room_state( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_send_im_message( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_send_whiteboard_live_stroke( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_send_whiteboard_sync( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_shutdown( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_start_class( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_user_cancel_hand( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_user_leave_stage( 
    ): Short

    fun uniffi_quarero_headless_checksum_method_edusdkclient_user_raise_hand( 
    ): Short

    /**
     * Unlike the entries above, this checksum covers the edusdkclient constructor rather than an
     * instance method, as the constructor segment of its symbol shows. It keeps the same
     * no-argument Short signature.
     */
    fun uniffi_quarero_headless_checksum_constructor_edusdkclient_new( 
    ): Short

}
