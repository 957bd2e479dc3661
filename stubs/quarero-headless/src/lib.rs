//! Stand-in for the product's native headless core (`quarero_headless`), which is not in this
//! repository. It is a plain, std-only core: one user per client, state in memory, every answer
//! computed from the calls and payloads it was given. It exports the C functions the Kotlin
//! bindings (`quarero.UniffiLib`) call, with the bindings' byte layout: a top-level string
//! argument or result is raw UTF-8 in a RustBuffer; records, optionals (a 0/1 tag byte) and
//! sequences (an i32 count) are written big-endian as the Kotlin converters read them; enums are
//! 1-based i32. A failure sets the call status to 1 with a `QuareroError::Failure(message)`
//! buffer (i32 tag 1, then the message), an unexpected one (a panic) to 2.
//!
//! The shapes it speaks with its host (all JSON strings):
//! - host effects (`poll_host_effects`, answered by `complete_host_effect`): `http` (purpose
//!   `join`, POST `<backendBaseUrl>/v1/classrooms/<roomId>/join`), `im_login`, `rtc_enter`,
//!   `im_logout`, `rtc_exit`; results `{"id","ok":true}` or `{"id","ok":false,"error"[,"status"]}`.
//! - `apply_backend_join(data)`: the join data (`classroom`, `self`, `session`, `onStageMembers`,
//!   `whiteboard`, `im`, `rtc`, `needLive`); a missing `im` or `rtc` leaves that domain disabled.
//! - telemetry effects (`poll_telemetry_effects`, answered by `complete_telemetry_effect`):
//!   `telemetry_persist {key, value|null}`, `telemetry_restore {key: prefix}`,
//!   `telemetry_upload {url, headers, body}`; one NDJSON record per notable event under
//!   `outbox/<sortable key>`, uploaded by `flush_telemetry` and deleted once uploaded.
//! - provider events (`apply_provider_event(domain, payload)`): `im` connection, message and
//!   signal; `rtc` entered, exited, remote_video_available, custom_message, connection_lost, error.
//! - events (`poll_events`): one `Event` record per change, payloads as JSON.

mod core;
mod json;

use std::ffi::c_void;
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::{Arc, Mutex, MutexGuard};

#[repr(C)]
pub struct RustBuffer {
    capacity: u64,
    len: u64,
    data: *mut u8,
}

impl Default for RustBuffer {
    fn default() -> Self {
        RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() }
    }
}

impl RustBuffer {
    fn from_vec(v: Vec<u8>) -> RustBuffer {
        let mut v = std::mem::ManuallyDrop::new(v);
        if v.capacity() == 0 {
            v.reserve(1);
        }
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }

    unsafe fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            return Vec::new();
        }
        Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize)
    }
}

#[repr(C)]
pub struct ForeignBytes {
    len: i32,
    data: *const u8,
}

#[repr(C)]
pub struct RustCallStatus {
    code: i8,
    error_buf: RustBuffer,
}

/// Big-endian writer in the Kotlin converters' layout.
#[derive(Default)]
pub struct Wire(pub Vec<u8>);

impl Wire {
    pub fn i32(&mut self, v: i32) -> &mut Self {
        self.0.extend_from_slice(&v.to_be_bytes());
        self
    }
    pub fn u64(&mut self, v: u64) -> &mut Self {
        self.0.extend_from_slice(&v.to_be_bytes());
        self
    }
    pub fn bool(&mut self, v: bool) -> &mut Self {
        self.0.push(v as u8);
        self
    }
    pub fn str(&mut self, v: &str) -> &mut Self {
        self.i32(v.len() as i32);
        self.0.extend_from_slice(v.as_bytes());
        self
    }
    pub fn opt_str(&mut self, v: Option<&str>) -> &mut Self {
        match v {
            Some(s) => self.bool(true).str(s),
            None => self.bool(false),
        }
    }
    pub fn strs(&mut self, v: &[String]) -> &mut Self {
        self.i32(v.len() as i32);
        v.iter().for_each(|s| {
            self.str(s);
        });
        self
    }
}

/// Reader for the InitConfig record the bindings write.
struct Reader<'a>(&'a [u8], usize);

impl<'a> Reader<'a> {
    fn str(&mut self) -> Result<String, String> {
        let n = i32::from_be_bytes(self.take(4)?.try_into().unwrap()) as usize;
        String::from_utf8(self.take(n)?.to_vec()).map_err(|_| "InvalidArgument: invalid utf-8".to_string())
    }
    fn opt_str(&mut self) -> Result<Option<String>, String> {
        Ok(if self.take(1)?[0] == 0 { None } else { Some(self.str()?) })
    }
    fn take(&mut self, n: usize) -> Result<&'a [u8], String> {
        let out = self.0.get(self.1..self.1 + n).ok_or("InvalidArgument: truncated record")?;
        self.1 += n;
        Ok(out)
    }
}

type Handle = Mutex<core::Core>;

unsafe fn lock<'a>(ptr: *const c_void) -> MutexGuard<'a, core::Core> {
    let handle = &*(ptr as *const Handle);
    handle.lock().unwrap_or_else(|poisoned| poisoned.into_inner())
}

unsafe fn text(buf: RustBuffer) -> String {
    String::from_utf8_lossy(&buf.into_vec()).into_owned()
}

unsafe fn call<T: Default>(status: *mut RustCallStatus, f: impl FnOnce() -> Result<T, String>) -> T {
    match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(v)) => v,
        Ok(Err(message)) => {
            let mut w = Wire::default();
            w.i32(1).str(&message);
            (*status).code = 1;
            (*status).error_buf = RustBuffer::from_vec(w.0);
            T::default()
        }
        Err(panic) => {
            let message = panic
                .downcast_ref::<String>()
                .cloned()
                .or_else(|| panic.downcast_ref::<&str>().map(|s| s.to_string()))
                .unwrap_or_else(|| "core panicked".to_string());
            (*status).code = 2;
            (*status).error_buf = RustBuffer::from_vec(message.into_bytes());
            T::default()
        }
    }
}

macro_rules! unit_methods {
    ($($name:ident => |$core:ident $(, $arg:ident)*| $body:expr;)*) => {$(
        #[no_mangle]
        pub unsafe extern "C" fn $name(ptr: *const c_void, $($arg: RustBuffer,)* status: *mut RustCallStatus) {
            $(let $arg = text($arg);)*
            call(status, || { let mut $core = lock(ptr); $body })
        }
    )*};
}

macro_rules! buffer_methods {
    ($($name:ident => |$core:ident $(, $arg:ident)*| $body:expr;)*) => {$(
        #[no_mangle]
        pub unsafe extern "C" fn $name(ptr: *const c_void, $($arg: RustBuffer,)* status: *mut RustCallStatus) -> RustBuffer {
            $(let $arg = text($arg);)*
            call(status, || { let mut $core = lock(ptr); $body.map(RustBuffer::from_vec) })
        }
    )*};
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_quarero_headless_fn_constructor_edusdkclient_new(status: *mut RustCallStatus) -> *const c_void {
    call(status, || Ok(Arc::into_raw(Arc::new(Mutex::new(core::Core::new()))) as *const c_void))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_quarero_headless_fn_clone_edusdkclient(ptr: *const c_void, status: *mut RustCallStatus) -> *const c_void {
    call(status, || {
        Arc::increment_strong_count(ptr as *const Handle);
        Ok(ptr)
    })
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_quarero_headless_fn_free_edusdkclient(ptr: *const c_void, status: *mut RustCallStatus) {
    call(status, || {
        drop(Arc::from_raw(ptr as *const Handle));
        Ok(())
    })
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_quarero_headless_fn_method_edusdkclient_init(ptr: *const c_void, config: RustBuffer, status: *mut RustCallStatus) {
    let bytes = config.into_vec();
    call(status, || {
        let mut r = Reader(&bytes, 0);
        let config = core::Config {
            app_id: r.str()?,
            backend_base_url: r.str()?,
            rtc_provider: r.str()?,
            im_provider: r.str()?,
            live_provider: r.str()?,
            whiteboard_provider: r.str()?,
            user_token: r.opt_str()?,
            device_id: r.opt_str()?,
            platform: r.opt_str()?,
            sdk_version: r.opt_str()?,
            app_version: r.opt_str()?,
        };
        lock(ptr).init(config)
    })
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_quarero_headless_fn_method_edusdkclient_mute_audio(ptr: *const c_void, muted: i8, status: *mut RustCallStatus) {
    call(status, || lock(ptr).mute(true, muted != 0))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_quarero_headless_fn_method_edusdkclient_mute_video(ptr: *const c_void, muted: i8, status: *mut RustCallStatus) {
    call(status, || lock(ptr).mute(false, muted != 0))
}

unit_methods! {
    uniffi_quarero_headless_fn_method_edusdkclient_shutdown => |c| c.shutdown();
    uniffi_quarero_headless_fn_method_edusdkclient_join_room => |c, room_id, user_id, display_name| c.join_room(&room_id, &user_id, &display_name);
    uniffi_quarero_headless_fn_method_edusdkclient_leave_room => |c| c.leave_room();
    uniffi_quarero_headless_fn_method_edusdkclient_start_class => |c| c.set_class(true);
    uniffi_quarero_headless_fn_method_edusdkclient_end_class => |c| c.set_class(false);
    uniffi_quarero_headless_fn_method_edusdkclient_apply_provider_event => |c, domain, payload| c.apply_provider_event(&domain, &payload);
    uniffi_quarero_headless_fn_method_edusdkclient_apply_backend_join => |c, payload| c.apply_backend_join(&payload);
    uniffi_quarero_headless_fn_method_edusdkclient_send_whiteboard_sync => |c, payload| c.send_whiteboard(true, &payload);
    uniffi_quarero_headless_fn_method_edusdkclient_send_whiteboard_live_stroke => |c, payload| c.send_whiteboard(false, &payload);
    uniffi_quarero_headless_fn_method_edusdkclient_complete_host_effect => |c, result| c.complete_host_effect(&result);
    uniffi_quarero_headless_fn_method_edusdkclient_flush_telemetry => |c| { c.flush_telemetry(); Ok(()) };
    uniffi_quarero_headless_fn_method_edusdkclient_complete_telemetry_effect => |c, result| { c.complete_telemetry_effect(&result); Ok(()) };
    uniffi_quarero_headless_fn_method_edusdkclient_grant_microphone_permission => |c, user_id| c.set_permission(&user_id, core::Perm::Microphone, true);
    uniffi_quarero_headless_fn_method_edusdkclient_revoke_microphone_permission => |c, user_id| c.set_permission(&user_id, core::Perm::Microphone, false);
    uniffi_quarero_headless_fn_method_edusdkclient_grant_camera_permission => |c, user_id| c.set_permission(&user_id, core::Perm::Camera, true);
    uniffi_quarero_headless_fn_method_edusdkclient_revoke_camera_permission => |c, user_id| c.set_permission(&user_id, core::Perm::Camera, false);
    uniffi_quarero_headless_fn_method_edusdkclient_grant_whiteboard_permission => |c, user_id| c.set_permission(&user_id, core::Perm::Whiteboard, true);
    uniffi_quarero_headless_fn_method_edusdkclient_revoke_whiteboard_permission => |c, user_id| c.set_permission(&user_id, core::Perm::Whiteboard, false);
    uniffi_quarero_headless_fn_method_edusdkclient_grant_screen_share_permission => |c, user_id| c.set_permission(&user_id, core::Perm::ScreenShare, true);
    uniffi_quarero_headless_fn_method_edusdkclient_revoke_screen_share_permission => |c, user_id| c.set_permission(&user_id, core::Perm::ScreenShare, false);
    uniffi_quarero_headless_fn_method_edusdkclient_grant_user_message_permission => |c, user_id| c.set_permission(&user_id, core::Perm::Message, true);
    uniffi_quarero_headless_fn_method_edusdkclient_revoke_user_message_permission => |c, user_id| c.set_permission(&user_id, core::Perm::Message, false);
    uniffi_quarero_headless_fn_method_edusdkclient_revoke_all_message_permission => |c| c.set_all_messages(false);
    uniffi_quarero_headless_fn_method_edusdkclient_lift_all_message_mute => |c| c.set_all_messages(true);
    uniffi_quarero_headless_fn_method_edusdkclient_mute_user_microphone => |c, user_id| c.mute_user(&user_id, true);
    uniffi_quarero_headless_fn_method_edusdkclient_mute_user_camera => |c, user_id| c.mute_user(&user_id, false);
    uniffi_quarero_headless_fn_method_edusdkclient_prompt_user_open_microphone => |c, user_id| c.prompt_user(&user_id);
    uniffi_quarero_headless_fn_method_edusdkclient_prompt_user_open_camera => |c, user_id| c.prompt_user(&user_id);
    uniffi_quarero_headless_fn_method_edusdkclient_approve_user_on_stage => |c, user_id| c.stage_action(&user_id, core::Stage::Approve);
    uniffi_quarero_headless_fn_method_edusdkclient_reject_user_on_stage => |c, user_id| c.stage_action(&user_id, core::Stage::Reject);
    uniffi_quarero_headless_fn_method_edusdkclient_invite_user_on_stage => |c, user_id| c.stage_action(&user_id, core::Stage::Invite);
    uniffi_quarero_headless_fn_method_edusdkclient_remove_user_from_stage => |c, user_id| c.stage_action(&user_id, core::Stage::Remove);
    uniffi_quarero_headless_fn_method_edusdkclient_user_raise_hand => |c| c.own_stage(core::Stage::Raise);
    uniffi_quarero_headless_fn_method_edusdkclient_user_cancel_hand => |c| c.own_stage(core::Stage::Cancel);
    uniffi_quarero_headless_fn_method_edusdkclient_user_leave_stage => |c| c.own_stage(core::Stage::Leave);
    uniffi_quarero_headless_fn_method_edusdkclient_send_im_message => |c, content| c.send_im_message(&content);
    uniffi_quarero_headless_fn_method_edusdkclient_load_member_permissions => |c, user_id| c.load_member_permissions(&user_id);
    uniffi_quarero_headless_fn_method_edusdkclient_load_members => |c, cursor| c.load_members(&cursor);
    uniffi_quarero_headless_fn_method_edusdkclient_dismiss_media_open_hint => |c| c.dismiss_media_open_hint();
}

buffer_methods! {
    uniffi_quarero_headless_fn_method_edusdkclient_room_state => |c| c.room_state();
    uniffi_quarero_headless_fn_method_edusdkclient_classroom_timer => |c| c.classroom_timer();
    uniffi_quarero_headless_fn_method_edusdkclient_interaction_policy_json => |c| c.interaction_policy_json().map(String::into_bytes);
    uniffi_quarero_headless_fn_method_edusdkclient_member_action_policy_json => |c, user_id| c.member_action_policy_json(&user_id).map(String::into_bytes);
    uniffi_quarero_headless_fn_method_edusdkclient_media_open_hint_json => |c| c.media_open_hint_json().map(String::into_bytes);
    uniffi_quarero_headless_fn_method_edusdkclient_poll_events => |c| c.poll_events();
    uniffi_quarero_headless_fn_method_edusdkclient_poll_host_effects => |c| Ok::<_, String>(c.poll(true));
    uniffi_quarero_headless_fn_method_edusdkclient_poll_telemetry_effects => |c| Ok::<_, String>(c.poll(false));
    uniffi_quarero_headless_fn_method_edusdkclient_im_messages => |c| c.im_messages();
    uniffi_quarero_headless_fn_method_edusdkclient_backend_snapshot => |c| c.backend_snapshot();
}

#[no_mangle]
pub unsafe extern "C" fn ffi_quarero_headless_rustbuffer_alloc(size: u64, status: *mut RustCallStatus) -> RustBuffer {
    call(status, || Ok(RustBuffer::from_vec(vec![0u8; size as usize])))
}

#[no_mangle]
pub unsafe extern "C" fn ffi_quarero_headless_rustbuffer_from_bytes(bytes: ForeignBytes, status: *mut RustCallStatus) -> RustBuffer {
    call(status, || {
        let slice = if bytes.data.is_null() { &[][..] } else { std::slice::from_raw_parts(bytes.data, bytes.len.max(0) as usize) };
        Ok(RustBuffer::from_vec(slice.to_vec()))
    })
}

#[no_mangle]
pub unsafe extern "C" fn ffi_quarero_headless_rustbuffer_free(buf: RustBuffer, status: *mut RustCallStatus) {
    call(status, || {
        drop(buf.into_vec());
        Ok(())
    })
}

#[no_mangle]
pub unsafe extern "C" fn ffi_quarero_headless_rustbuffer_reserve(buf: RustBuffer, additional: u64, status: *mut RustCallStatus) -> RustBuffer {
    call(status, || {
        let mut v = buf.into_vec();
        v.reserve(additional as usize);
        Ok(RustBuffer::from_vec(v))
    })
}

#[no_mangle]
pub extern "C" fn ffi_quarero_headless_uniffi_contract_version() -> u32 {
    29
}

macro_rules! checksums {
    ($($name:ident = $value:expr;)*) => {$(
        #[no_mangle]
        pub extern "C" fn $name() -> i16 {
            $value
        }
    )*};
}

checksums! {
    uniffi_quarero_headless_checksum_method_edusdkclient_apply_backend_join = 24151;
    uniffi_quarero_headless_checksum_method_edusdkclient_apply_provider_event = -13648;
    uniffi_quarero_headless_checksum_method_edusdkclient_approve_user_on_stage = -14956;
    uniffi_quarero_headless_checksum_method_edusdkclient_backend_snapshot = 28889;
    uniffi_quarero_headless_checksum_method_edusdkclient_classroom_timer = 4947;
    uniffi_quarero_headless_checksum_method_edusdkclient_complete_host_effect = 19416;
    uniffi_quarero_headless_checksum_method_edusdkclient_complete_telemetry_effect = -775;
    uniffi_quarero_headless_checksum_method_edusdkclient_dismiss_media_open_hint = 19891;
    uniffi_quarero_headless_checksum_method_edusdkclient_end_class = -8571;
    uniffi_quarero_headless_checksum_method_edusdkclient_flush_telemetry = -16992;
    uniffi_quarero_headless_checksum_method_edusdkclient_grant_camera_permission = 5643;
    uniffi_quarero_headless_checksum_method_edusdkclient_grant_microphone_permission = -10792;
    uniffi_quarero_headless_checksum_method_edusdkclient_grant_screen_share_permission = 30484;
    uniffi_quarero_headless_checksum_method_edusdkclient_grant_user_message_permission = -23258;
    uniffi_quarero_headless_checksum_method_edusdkclient_grant_whiteboard_permission = -987;
    uniffi_quarero_headless_checksum_method_edusdkclient_im_messages = -14740;
    uniffi_quarero_headless_checksum_method_edusdkclient_init = -16864;
    uniffi_quarero_headless_checksum_method_edusdkclient_interaction_policy_json = -22809;
    uniffi_quarero_headless_checksum_method_edusdkclient_invite_user_on_stage = -14061;
    uniffi_quarero_headless_checksum_method_edusdkclient_join_room = -3331;
    uniffi_quarero_headless_checksum_method_edusdkclient_leave_room = -8226;
    uniffi_quarero_headless_checksum_method_edusdkclient_lift_all_message_mute = 3553;
    uniffi_quarero_headless_checksum_method_edusdkclient_load_member_permissions = 15584;
    uniffi_quarero_headless_checksum_method_edusdkclient_load_members = 32302;
    uniffi_quarero_headless_checksum_method_edusdkclient_media_open_hint_json = -806;
    uniffi_quarero_headless_checksum_method_edusdkclient_member_action_policy_json = 28839;
    uniffi_quarero_headless_checksum_method_edusdkclient_mute_audio = 12400;
    uniffi_quarero_headless_checksum_method_edusdkclient_mute_user_camera = -18484;
    uniffi_quarero_headless_checksum_method_edusdkclient_mute_user_microphone = 8311;
    uniffi_quarero_headless_checksum_method_edusdkclient_mute_video = 1976;
    uniffi_quarero_headless_checksum_method_edusdkclient_poll_events = -18533;
    uniffi_quarero_headless_checksum_method_edusdkclient_poll_host_effects = 9971;
    uniffi_quarero_headless_checksum_method_edusdkclient_poll_telemetry_effects = -17529;
    uniffi_quarero_headless_checksum_method_edusdkclient_prompt_user_open_camera = 30207;
    uniffi_quarero_headless_checksum_method_edusdkclient_prompt_user_open_microphone = -24355;
    uniffi_quarero_headless_checksum_method_edusdkclient_reject_user_on_stage = 21170;
    uniffi_quarero_headless_checksum_method_edusdkclient_remove_user_from_stage = -2595;
    uniffi_quarero_headless_checksum_method_edusdkclient_revoke_all_message_permission = 20832;
    uniffi_quarero_headless_checksum_method_edusdkclient_revoke_camera_permission = 30850;
    uniffi_quarero_headless_checksum_method_edusdkclient_revoke_microphone_permission = 26820;
    uniffi_quarero_headless_checksum_method_edusdkclient_revoke_screen_share_permission = -10884;
    uniffi_quarero_headless_checksum_method_edusdkclient_revoke_user_message_permission = -21006;
    uniffi_quarero_headless_checksum_method_edusdkclient_revoke_whiteboard_permission = 31125;
    uniffi_quarero_headless_checksum_method_edusdkclient_room_state = -30098;
    uniffi_quarero_headless_checksum_method_edusdkclient_send_im_message = -16229;
    uniffi_quarero_headless_checksum_method_edusdkclient_send_whiteboard_live_stroke = 7746;
    uniffi_quarero_headless_checksum_method_edusdkclient_send_whiteboard_sync = 13689;
    uniffi_quarero_headless_checksum_method_edusdkclient_shutdown = 30728;
    uniffi_quarero_headless_checksum_method_edusdkclient_start_class = -25460;
    uniffi_quarero_headless_checksum_method_edusdkclient_user_cancel_hand = -13886;
    uniffi_quarero_headless_checksum_method_edusdkclient_user_leave_stage = -26851;
    uniffi_quarero_headless_checksum_method_edusdkclient_user_raise_hand = -8129;
    uniffi_quarero_headless_checksum_constructor_edusdkclient_new = 21842;
}
