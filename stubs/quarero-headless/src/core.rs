//! The classroom state and its rules. Indices kept here are 0-based; the wire adds 1.

use crate::json::{num, obj, opt, opt_bool, s, strs, Json};
use crate::Wire;
use std::collections::{HashMap, VecDeque};
use std::time::{SystemTime, UNIX_EPOCH};

pub struct Config {
    pub app_id: String,
    pub backend_base_url: String,
    pub rtc_provider: String,
    pub im_provider: String,
    pub live_provider: String,
    pub whiteboard_provider: String,
    pub user_token: Option<String>,
    pub device_id: Option<String>,
    pub platform: Option<String>,
    pub sdk_version: Option<String>,
    pub app_version: Option<String>,
}

pub enum Perm {
    Microphone,
    Camera,
    Whiteboard,
    ScreenShare,
    Message,
}

#[derive(PartialEq)]
pub enum Stage {
    Approve,
    Reject,
    Invite,
    Remove,
    Raise,
    Cancel,
    Leave,
}

// QuareroEventKind, 1-based.
const SESSION_READY: i32 = 1;
const SESSION_SHUTDOWN: i32 = 2;
const ROOM_JOINING: i32 = 3;
const ROOM_JOINED: i32 = 4;
const ROOM_LEFT: i32 = 5;
const JOIN_PROGRESS_CHANGED: i32 = 6;
const LOCAL_AUDIO_MUTED: i32 = 7;
const LOCAL_VIDEO_MUTED: i32 = 8;
const STREAM_INFO_CHANGED: i32 = 9;
const TEACHER_MUTED_MY_MICROPHONE: i32 = 10;
const TEACHER_MUTED_MY_CAMERA: i32 = 11;
const CLASS_PHASE_CHANGED: i32 = 12;
const CLASSROOM_LIFECYCLE_CHANGED: i32 = 13;
const ON_STAGE_USERS_CHANGED: i32 = 14;
const RAISED_HAND_LIST_CHANGED: i32 = 15;
const MEMBERS_CHANGED: i32 = 16;
const USER_PERMISSIONS_CHANGED: i32 = 17;
const MY_STAGE_STATUS_CHANGED: i32 = 18;
const MEDIA_OPEN_HINT_CHANGED: i32 = 19;
const WHITEBOARD_SYNC_OUTBOUND: i32 = 20;
const WHITEBOARD_SYNC_RECEIVED: i32 = 21;
const WHITEBOARD_LIVE_STROKE_OUTBOUND: i32 = 22;
const WHITEBOARD_LIVE_STROKE_RECEIVED: i32 = 23;
const WHITEBOARD_SYNC_RELOAD_REQUESTED: i32 = 24;
const WHITEBOARD_RECOVERY_REQUESTED: i32 = 25;
const IM_MESSAGE_OUTBOUND: i32 = 26;
const IM_MESSAGE_RECEIVED: i32 = 27;
const ERROR: i32 = 28;

// ErrorCode, 1-based.
const ROOM_NOT_FOUND: i32 = 6;
const CONTRACT_MISMATCH: i32 = 7;
const IM_PROVIDER_ERROR: i32 = 14;
const RTC_PROVIDER_ERROR: i32 = 16;
const PERMISSION_DENIED: i32 = 21;
const NETWORK_ERROR: i32 = 22;

// RoomPhase, MobileClassPhase and MobileClassroomLifecycleStatus, 0-based.
const ROOM_IDLE: i32 = 0;
const ROOM_JOINING_PHASE: i32 = 1;
const ROOM_IN: i32 = 2;
const ROOM_RECONNECTING: i32 = 4;
const CLASS_ENTERED: i32 = 1;
const CLASS_IN: i32 = 2;
const CLASS_ENDED: i32 = 3;
const LIFECYCLE_NAMES: [&str; 4] = ["not_started", "in_progress", "ended", "expired"];

const MEMBER_PAGE_SIZE: usize = 10;
const WHITEBOARD_CMD_ID: f64 = 1.0;

#[derive(Default)]
struct Ev {
    kind: i32,
    room_id: Option<String>,
    muted: Option<bool>,
    error: Option<(i32, String)>,
    title: Option<String>,
    class_phase: Option<i32>,
    payload: Option<String>,
}

#[derive(Clone, Default)]
struct Member {
    user_id: String,
    role: Option<String>,
    stage_status: Option<String>,
    joined_at: Option<String>,
    display_name: Option<String>,
    avatar_url: Option<String>,
    microphone: Option<String>,
    camera: Option<String>,
}

#[derive(Clone, Default)]
struct Perms {
    microphone: Option<bool>,
    camera: Option<bool>,
    message: Option<bool>,
    whiteboard: Option<bool>,
    screen_share: Option<bool>,
}

struct Msg {
    id: String,
    conversation_id: String,
    sender_id: String,
    content: String,
    sent_at: u64,
}

enum Pending {
    Join,
    Im,
    Rtc,
    Other,
}

enum Telemetry {
    Persist,
    Restore,
    Upload(Vec<String>),
}

#[derive(Default)]
pub struct Core {
    config: Option<Config>,
    room_phase: i32,
    room_id: Option<String>,
    user_id: Option<String>,
    display_name: String,
    join_phase: &'static str,
    im: &'static str,
    whiteboard: &'static str,
    rtc: &'static str,
    joined: Option<Json>,
    role: String,
    title: Option<String>,
    class_phase: i32,
    lifecycle: i32,
    started_at: Option<u64>,
    ended_at: Option<u64>,
    on_stage: Vec<String>,
    raised: Vec<String>,
    members: Vec<Member>,
    page_start: usize,
    perms: HashMap<String, Perms>,
    messages_revoked: bool,
    audio_muted: bool,
    video_muted: bool,
    remote_video: Vec<String>,
    hint: Option<(bool, &'static str)>,
    messages: Vec<Msg>,
    whiteboard_seq: HashMap<String, u64>,
    whiteboard_generation: u64,
    need_live: bool,
    host: VecDeque<String>,
    pending: HashMap<String, Pending>,
    telemetry: VecDeque<String>,
    telemetry_pending: HashMap<String, Telemetry>,
    events: VecDeque<Ev>,
    next_id: u64,
}

fn fail(name: &str, detail: impl std::fmt::Display) -> String {
    format!("{}: {}", name, detail)
}

fn now_ms() -> u64 {
    SystemTime::now().duration_since(UNIX_EPOCH).map(|d| d.as_millis() as u64).unwrap_or(0)
}

fn required(value: &str, name: &str) -> Result<String, String> {
    let v = value.trim();
    if v.is_empty() {
        return Err(fail("InvalidArgument", format!("{} is required", name)));
    }
    Ok(v.to_string())
}

fn parse(text: &str) -> Result<Json, String> {
    Json::parse(text).map_err(|e| fail("InvalidArgument", format!("invalid JSON: {}", e)))
}

fn encode_segment(v: &str) -> String {
    v.bytes()
        .map(|b| match b {
            b'A'..=b'Z' | b'a'..=b'z' | b'0'..=b'9' | b'-' | b'.' | b'_' | b'~' => (b as char).to_string(),
            _ => format!("%{:02X}", b),
        })
        .collect()
}

impl Core {
    pub fn new() -> Core {
        let mut core = Core::default();
        core.reset_room();
        core
    }

    fn reset_room(&mut self) {
        self.room_phase = ROOM_IDLE;
        self.room_id = None;
        self.user_id = None;
        self.join_phase = "idle";
        self.im = "disabled";
        self.whiteboard = "disabled";
        self.rtc = "disabled";
        self.joined = None;
        self.role.clear();
        self.title = None;
        self.class_phase = 0;
        self.lifecycle = 0;
        self.started_at = None;
        self.ended_at = None;
        self.on_stage.clear();
        self.raised.clear();
        self.members.clear();
        self.page_start = 0;
        self.perms.clear();
        self.messages_revoked = false;
        self.remote_video.clear();
        self.hint = None;
        self.messages.clear();
        self.whiteboard_seq.clear();
        self.need_live = false;
    }

    // ── guards ──────────────────────────────────────────────────────────────

    fn ready(&self) -> Result<&Config, String> {
        self.config.as_ref().ok_or_else(|| fail("NotInitialized", "call init first"))
    }

    fn in_room(&self) -> Result<(), String> {
        self.ready()?;
        if self.room_phase != ROOM_IN && self.room_phase != ROOM_RECONNECTING {
            return Err(fail("InvalidState", "not in a room"));
        }
        Ok(())
    }

    fn is_teacher(&self) -> bool {
        self.role == "teacher"
    }

    fn teacher(&self) -> Result<(), String> {
        self.in_room()?;
        if !self.is_teacher() {
            return Err(fail("PermissionDenied", "only a teacher may do this"));
        }
        Ok(())
    }

    fn me(&self) -> String {
        self.user_id.clone().unwrap_or_default()
    }

    fn next(&mut self) -> u64 {
        self.next_id += 1;
        self.next_id
    }

    // ── events, effects, telemetry ──────────────────────────────────────────

    fn push(&mut self, mut ev: Ev) {
        if ev.room_id.is_none() {
            ev.room_id = self.room_id.clone();
        }
        self.events.push_back(ev);
    }

    fn emit(&mut self, kind: i32, payload: Json) {
        self.push(Ev { kind, payload: Some(payload.to_string()), ..Ev::default() });
    }

    fn error(&mut self, code: i32, message: String) {
        self.record("error", vec![("message", s(&message))]);
        self.push(Ev { kind: ERROR, error: Some((code, message)), ..Ev::default() });
    }

    fn progress(&mut self) {
        let payload = obj(vec![
            ("phase", s(self.join_phase)),
            ("im", s(self.im)),
            ("whiteboard", s(self.whiteboard)),
            ("rtc", s(self.rtc)),
        ]);
        self.emit(JOIN_PROGRESS_CHANGED, payload);
    }

    fn class_events(&mut self) {
        let (phase, title) = (self.class_phase + 1, self.title.clone());
        self.push(Ev { kind: CLASS_PHASE_CHANGED, class_phase: Some(phase), title, ..Ev::default() });
        let status = LIFECYCLE_NAMES[self.lifecycle as usize];
        self.emit(CLASSROOM_LIFECYCLE_CHANGED, obj(vec![("status", s(status))]));
    }

    fn stage_events(&mut self) {
        let me = self.me();
        let (on_stage, raised) = (self.on_stage.contains(&me), self.raised.contains(&me));
        self.emit(ON_STAGE_USERS_CHANGED, obj(vec![("userIds", strs(&self.on_stage))]));
        self.emit(RAISED_HAND_LIST_CHANGED, obj(vec![("userIds", strs(&self.raised))]));
        self.emit(MY_STAGE_STATUS_CHANGED, obj(vec![("onStage", Json::Bool(on_stage)), ("handRaised", Json::Bool(raised))]));
    }

    fn permission_json(&self, user_id: &str) -> Json {
        let p = self.perms.get(user_id).cloned().unwrap_or_default();
        obj(vec![
            ("userId", s(user_id)),
            ("canUseMicrophone", opt_bool(p.microphone)),
            ("canUseCamera", opt_bool(p.camera)),
            ("canSendMessage", opt_bool(p.message)),
            ("canUseWhiteboard", opt_bool(p.whiteboard)),
            ("canScreenShare", opt_bool(p.screen_share)),
        ])
    }

    fn effect(&mut self, kind: Pending, mut fields: Vec<(&str, Json)>) {
        let id = format!("h{}", self.next());
        fields.insert(0, ("id", s(&id)));
        self.host.push_back(obj(fields).to_string());
        self.pending.insert(id, kind);
    }

    fn telemetry_effect(&mut self, kind: Telemetry, mut fields: Vec<(&str, Json)>) {
        let id = format!("t{}", self.next());
        fields.insert(0, ("id", s(&id)));
        self.telemetry.push_back(obj(fields).to_string());
        self.telemetry_pending.insert(id, kind);
    }

    fn auth_headers(&self, content_type: &str) -> Json {
        let mut headers = Vec::new();
        if let Some(token) = self.config.as_ref().and_then(|c| c.user_token.clone()) {
            headers.push(Json::Arr(vec![s("Authorization"), s(&format!("Bearer {}", token))]));
        }
        headers.push(Json::Arr(vec![s("Content-Type"), s(content_type)]));
        Json::Arr(headers)
    }

    /// Persists one outbox record for a notable event.
    fn record(&mut self, event: &str, extra: Vec<(&str, Json)>) {
        let Some(c) = self.config.as_ref() else { return };
        let ts = now_ms();
        let key = format!("outbox/{:013}-{:06}", ts, self.next_id + 1);
        let mut fields = vec![
            ("key", s(&key)),
            ("event", s(event)),
            ("ts", num(ts)),
            ("appId", s(&c.app_id)),
            ("deviceId", opt(&c.device_id)),
            ("platform", opt(&c.platform)),
            ("sdkVersion", opt(&c.sdk_version)),
            ("appVersion", opt(&c.app_version)),
            ("roomId", opt(&self.room_id)),
            ("userId", opt(&self.user_id)),
        ];
        fields.extend(extra);
        let value = obj(fields).to_string();
        self.telemetry_effect(Telemetry::Persist, vec![("type", s("telemetry_persist")), ("key", s(&key)), ("value", s(&value))]);
    }

    pub fn poll(&mut self, host: bool) -> Vec<u8> {
        let queue: Vec<String> = if host { self.host.drain(..).collect() } else { self.telemetry.drain(..).collect() };
        let mut w = Wire::default();
        w.strs(&queue);
        w.0
    }

    pub fn poll_events(&mut self) -> Result<Vec<u8>, String> {
        let mut w = Wire::default();
        w.i32(self.events.len() as i32);
        for ev in self.events.drain(..) {
            w.i32(ev.kind).opt_str(ev.room_id.as_deref());
            match ev.muted {
                Some(m) => w.bool(true).bool(m),
                None => w.bool(false),
            };
            match &ev.error {
                Some((code, message)) => w.bool(true).i32(*code).str(message),
                None => w.bool(false),
            };
            w.opt_str(ev.title.as_deref());
            match ev.class_phase {
                Some(p) => w.bool(true).i32(p),
                None => w.bool(false),
            };
            w.opt_str(ev.payload.as_deref());
        }
        Ok(w.0)
    }

    // ── session ─────────────────────────────────────────────────────────────

    pub fn init(&mut self, config: Config) -> Result<(), String> {
        if self.config.is_some() {
            return Err(fail("AlreadyInitialized", "init was already called"));
        }
        required(&config.app_id, "appId")?;
        required(&config.backend_base_url, "backendBaseUrl")?;
        for (domain, given, known) in [
            ("rtc", &config.rtc_provider, "trtc"),
            ("im", &config.im_provider, "openim"),
            ("live", &config.live_provider, "none"),
            ("whiteboard", &config.whiteboard_provider, "eduskit"),
        ] {
            if given != known {
                return Err(fail("ProviderNotRegistered", format!("no {} provider {}", domain, given)));
            }
        }
        self.config = Some(config);
        self.push(Ev { kind: SESSION_READY, ..Ev::default() });
        self.record("session_ready", vec![]);
        Ok(())
    }

    pub fn shutdown(&mut self) -> Result<(), String> {
        self.ready()?;
        if self.room_phase != ROOM_IDLE {
            self.leave_room()?;
        }
        self.push(Ev { kind: SESSION_SHUTDOWN, ..Ev::default() });
        self.config = None;
        Ok(())
    }

    // ── join and leave ──────────────────────────────────────────────────────

    pub fn join_room(&mut self, room_id: &str, user_id: &str, display_name: &str) -> Result<(), String> {
        let base = self.ready()?.backend_base_url.trim_end_matches('/').to_string();
        let room_id = required(room_id, "roomId")?;
        let user_id = required(user_id, "userId")?;
        if self.room_phase != ROOM_IDLE {
            return Err(fail("InvalidState", "already joining or in a room"));
        }
        self.reset_room();
        self.room_phase = ROOM_JOINING_PHASE;
        self.room_id = Some(room_id.clone());
        self.user_id = Some(user_id);
        self.display_name = display_name.trim().to_string();
        self.join_phase = "backend_joining";
        self.push(Ev { kind: ROOM_JOINING, ..Ev::default() });
        self.progress();
        let url = format!("{}/v1/classrooms/{}/join", base, encode_segment(&room_id));
        let body = obj(vec![("displayName", s(&self.display_name))]).to_string();
        let headers = self.auth_headers("application/json");
        self.effect(
            Pending::Join,
            vec![("type", s("http")), ("purpose", s("join")), ("method", s("POST")), ("url", s(&url)), ("headers", headers), ("body", s(&body))],
        );
        Ok(())
    }

    pub fn apply_backend_join(&mut self, payload: &str) -> Result<(), String> {
        self.ready()?;
        if self.room_phase != ROOM_JOINING_PHASE || self.join_phase != "backend_joining" {
            return Err(fail("InvalidState", "no join is waiting for the backend"));
        }
        let result = self.read_join(payload);
        if let Err(message) = &result {
            // A refused or unreadable join ends the join: its effect is dropped, not completed.
            self.pending.retain(|_, p| !matches!(p, Pending::Join));
            self.record("error", vec![("message", s(message))]);
            self.reset_room();
            self.progress();
        }
        result
    }

    fn read_join(&mut self, payload: &str) -> Result<(), String> {
        let mut data = parse(payload)?;
        if data.get("code").is_some() && data.get("data").is_some() {
            data = data.get("data").cloned().unwrap_or(Json::Null);
        }
        let classroom = data.get("classroom").filter(|c| c.is_obj()).ok_or_else(|| fail("ContractMismatch", "join data has no classroom"))?;
        let classroom_id = classroom.text("classroomId").ok_or_else(|| fail("ContractMismatch", "join data has no classroom.classroomId"))?;
        if Some(&classroom_id) != self.room_id.as_ref() {
            return Err(fail("ContractMismatch", format!("join data is for classroom {}", classroom_id)));
        }
        let status = classroom.text("status").unwrap_or_default().to_lowercase();
        if status == "ended" || status == "expired" {
            let name = if status == "ended" { "ClassroomEnded" } else { "ClassroomExpired" };
            return Err(fail(name, format!("classroom {} has {}", classroom_id, status)));
        }
        let me = self.me();
        let own = data.get("self").cloned().unwrap_or(Json::Null);
        let session = data.get("session").cloned().unwrap_or(Json::Null);
        self.role = own.text("role").unwrap_or_else(|| "student".to_string()).to_lowercase();
        self.title = classroom.text("name");
        if status == "live" {
            self.class_phase = CLASS_IN;
            self.lifecycle = 1;
            self.started_at = Some(now_ms());
        } else {
            self.class_phase = CLASS_ENTERED;
        }
        self.need_live = data.flag("needLive").unwrap_or(false);
        let joined_at = data.text("serverTime");
        let teacher = classroom.get("teacher").cloned().unwrap_or(Json::Null);
        if let Some(teacher_id) = classroom.text("teacherEduUserId").or_else(|| teacher.text("eduUserId")) {
            if teacher_id != me {
                self.upsert(Member {
                    user_id: teacher_id,
                    role: Some("teacher".into()),
                    display_name: teacher.text("nickname"),
                    avatar_url: teacher.text("avatar"),
                    ..Member::default()
                });
            }
        }
        let stage_status = own.text("stageStatus");
        self.upsert(Member {
            user_id: me.clone(),
            role: Some(self.role.clone()),
            stage_status: stage_status.clone(),
            joined_at,
            display_name: session.text("nickname").or_else(|| Some(self.display_name.clone()).filter(|n| !n.is_empty())),
            avatar_url: session.text("avatar"),
            ..Member::default()
        });
        for m in data.get("onStageMembers").map(Json::as_arr).unwrap_or(&[]) {
            if let Some(id) = m.text("eduUserId") {
                if !self.on_stage.contains(&id) {
                    self.on_stage.push(id.clone());
                }
                let role = if id == me { Some(self.role.clone()) } else { Some("student".into()) };
                self.upsert(Member { user_id: id, role, stage_status: Some("on".into()), display_name: m.text("nickname"), ..Member::default() });
            }
        }
        if stage_status.as_deref() == Some("on") && !self.on_stage.contains(&me) {
            self.on_stage.push(me.clone());
        }
        let mut perms = Perms::default();
        for p in own.get("permissions").map(Json::as_arr).unwrap_or(&[]) {
            let allowed = Some(p.flag("allowed").unwrap_or(false));
            match p.text("permission").as_deref() {
                Some("microphone") => perms.microphone = allowed,
                Some("camera") => perms.camera = allowed,
                Some("chat") => perms.message = allowed,
                Some("whiteboard") => perms.whiteboard = allowed,
                Some("screen_share") => perms.screen_share = allowed,
                _ => {}
            }
        }
        self.perms.insert(me.clone(), perms);
        self.joined = Some(data);
        self.class_events();
        self.emit(MEMBERS_CHANGED, obj(vec![("count", num(self.members.len() as u64))]));
        let own_permissions = self.permission_json(&me);
        self.emit(USER_PERMISSIONS_CHANGED, own_permissions);
        self.stage_events();
        Ok(())
    }

    pub fn complete_host_effect(&mut self, result: &str) -> Result<(), String> {
        let result = parse(result)?;
        let id = result.text("id").ok_or_else(|| fail("InvalidArgument", "result has no id"))?;
        let kind = self.pending.remove(&id).ok_or_else(|| fail("InvalidArgument", format!("unknown effect {}", id)))?;
        let ok = result.flag("ok").unwrap_or(false);
        let message = result.text("error").unwrap_or_else(|| "failed".to_string());
        match kind {
            Pending::Join if self.room_phase == ROOM_JOINING_PHASE => {
                if !ok {
                    let code = match result.num("status").map(|s| s as i32) {
                        Some(404) => ROOM_NOT_FOUND,
                        Some(401) | Some(403) => PERMISSION_DENIED,
                        _ => NETWORK_ERROR,
                    };
                    self.fail_join(code, message);
                } else if self.joined.is_none() {
                    self.fail_join(CONTRACT_MISMATCH, "the join data was never applied".to_string());
                } else {
                    self.start_domains();
                }
            }
            Pending::Im if self.join_phase == "domains_initializing" => {
                self.im = if ok { "ready" } else { "failed" };
                if !ok {
                    self.error(IM_PROVIDER_ERROR, format!("IM login failed: {}", message));
                }
                self.check_joined();
            }
            Pending::Rtc if self.join_phase == "domains_initializing" => {
                self.rtc = if ok { "ready" } else { "failed" };
                if !ok {
                    self.error(RTC_PROVIDER_ERROR, format!("RTC enter failed: {}", message));
                }
                self.check_joined();
            }
            _ => {}
        }
        Ok(())
    }

    fn fail_join(&mut self, code: i32, message: String) {
        self.error(code, message);
        self.reset_room();
        self.progress();
    }

    fn start_domains(&mut self) {
        let data = self.joined.clone().unwrap_or(Json::Null);
        let room = self.room_id.clone().unwrap_or_default();
        self.join_phase = "domains_initializing";
        let im = data.get("im").cloned().unwrap_or(Json::Null);
        if let (Some(api), Some(ws), Some(uid), Some(token)) = (im.text("apiAddr"), im.text("wsAddr"), im.text("userId"), im.text("token")) {
            self.im = "pending";
            self.effect(
                Pending::Im,
                vec![("type", s("im_login")), ("apiAddr", s(&api)), ("wsAddr", s(&ws)), ("userId", s(&uid)), ("token", s(&token)), ("classroomId", s(&room))],
            );
        }
        let rtc = data.get("rtc").cloned().unwrap_or(Json::Null);
        if let (Some(app), Some(uid), Some(sig)) = (rtc.text("sdkAppId"), rtc.text("userId"), rtc.text("userSig")) {
            self.rtc = "pending";
            self.effect(
                Pending::Rtc,
                vec![("type", s("rtc_enter")), ("sdkAppId", s(&app)), ("userId", s(&uid)), ("userSig", s(&sig)), ("classId", s(&room))],
            );
        }
        if data.get("whiteboard").map(Json::is_obj).unwrap_or(false) {
            self.whiteboard = "ready";
        }
        self.progress();
        self.check_joined();
    }

    fn check_joined(&mut self) {
        if self.join_phase != "domains_initializing" || self.im == "pending" || self.rtc == "pending" {
            return;
        }
        self.join_phase = "joined";
        self.room_phase = ROOM_IN;
        self.progress();
        let title = self.title.clone();
        self.push(Ev { kind: ROOM_JOINED, title, ..Ev::default() });
        self.record("room_joined", vec![("role", s(&self.role.clone()))]);
    }

    pub fn leave_room(&mut self) -> Result<(), String> {
        self.ready()?;
        if self.room_phase == ROOM_IDLE {
            return Err(fail("InvalidState", "not in a room"));
        }
        self.join_phase = "unwinding";
        self.progress();
        if self.im == "ready" || self.im == "pending" {
            self.effect(Pending::Other, vec![("type", s("im_logout"))]);
        }
        if self.rtc == "ready" || self.rtc == "pending" {
            self.effect(Pending::Other, vec![("type", s("rtc_exit"))]);
        }
        self.pending.retain(|_, p| matches!(p, Pending::Other));
        self.record("room_left", vec![]);
        let room_id = self.room_id.clone();
        self.reset_room();
        self.push(Ev { kind: ROOM_LEFT, room_id, ..Ev::default() });
        self.progress();
        Ok(())
    }

    // ── class ───────────────────────────────────────────────────────────────

    pub fn set_class(&mut self, start: bool) -> Result<(), String> {
        self.teacher()?;
        if start {
            if self.lifecycle >= 2 {
                return Err(fail("InvalidState", "the classroom has ended"));
            }
            if self.class_phase == CLASS_IN {
                return Err(fail("InvalidState", "the class has already started"));
            }
            self.class_phase = CLASS_IN;
            self.lifecycle = 1;
            self.started_at = Some(now_ms());
        } else {
            if self.class_phase != CLASS_IN {
                return Err(fail("InvalidState", "the class has not started"));
            }
            self.class_phase = CLASS_ENDED;
            self.lifecycle = 2;
            self.ended_at = Some(now_ms());
        }
        self.class_events();
        Ok(())
    }

    pub fn classroom_timer(&mut self) -> Result<Vec<u8>, String> {
        self.ready()?;
        let mut w = Wire::default();
        match self.started_at {
            Some(start) => w.i32(3).bool(true).u64(self.ended_at.unwrap_or_else(now_ms).saturating_sub(start) / 1000),
            None => w.i32(1).bool(false),
        };
        Ok(w.0)
    }

    // ── media ───────────────────────────────────────────────────────────────

    pub fn mute(&mut self, audio: bool, muted: bool) -> Result<(), String> {
        self.ready()?;
        if audio {
            self.audio_muted = muted;
        } else {
            self.video_muted = muted;
        }
        let kind = if audio { LOCAL_AUDIO_MUTED } else { LOCAL_VIDEO_MUTED };
        self.push(Ev { kind, muted: Some(muted), ..Ev::default() });
        Ok(())
    }

    pub fn mute_user(&mut self, user_id: &str, microphone: bool) -> Result<(), String> {
        self.teacher()?;
        let user_id = required(user_id, "userId")?;
        let member = self.members.iter_mut().find(|m| m.user_id == user_id).ok_or_else(|| fail("InvalidArgument", format!("unknown user {}", user_id)))?;
        if microphone {
            member.microphone = Some("muted".into());
        } else {
            member.camera = Some("muted".into());
        }
        self.emit(MEMBERS_CHANGED, obj(vec![("count", num(self.members.len() as u64))]));
        Ok(())
    }

    pub fn prompt_user(&mut self, user_id: &str) -> Result<(), String> {
        self.teacher()?;
        required(user_id, "userId")?;
        self.set_hint(true, "teacher");
        Ok(())
    }

    fn set_hint(&mut self, visible: bool, audience: &'static str) {
        self.hint = Some((visible, audience));
        self.emit(MEDIA_OPEN_HINT_CHANGED, obj(vec![("visible", Json::Bool(visible)), ("audience", s(audience))]));
    }

    pub fn dismiss_media_open_hint(&mut self) -> Result<(), String> {
        self.ready()?;
        let audience = self.hint_audience();
        self.set_hint(false, audience);
        Ok(())
    }

    fn hint_audience(&self) -> &'static str {
        self.hint.map(|h| h.1).unwrap_or(if self.is_teacher() { "teacher" } else { "student" })
    }

    pub fn media_open_hint_json(&mut self) -> Result<String, String> {
        self.ready()?;
        let visible = self.hint.map(|h| h.0).unwrap_or(false);
        Ok(obj(vec![("visible", Json::Bool(visible)), ("audience", s(self.hint_audience()))]).to_string())
    }

    // ── permissions ─────────────────────────────────────────────────────────

    pub fn set_permission(&mut self, user_id: &str, perm: Perm, allowed: bool) -> Result<(), String> {
        self.teacher()?;
        let user_id = required(user_id, "userId")?;
        let p = self.perms.entry(user_id.clone()).or_default();
        let slot = match perm {
            Perm::Microphone => &mut p.microphone,
            Perm::Camera => &mut p.camera,
            Perm::Whiteboard => &mut p.whiteboard,
            Perm::ScreenShare => &mut p.screen_share,
            Perm::Message => &mut p.message,
        };
        *slot = Some(allowed);
        let payload = self.permission_json(&user_id);
        self.emit(USER_PERMISSIONS_CHANGED, payload);
        Ok(())
    }

    pub fn set_all_messages(&mut self, allowed: bool) -> Result<(), String> {
        self.teacher()?;
        self.messages_revoked = !allowed;
        let students: Vec<String> = self.members.iter().filter(|m| m.role.as_deref() != Some("teacher")).map(|m| m.user_id.clone()).collect();
        for id in students {
            self.perms.entry(id.clone()).or_default().message = if allowed { None } else { Some(false) };
            let payload = self.permission_json(&id);
            self.emit(USER_PERMISSIONS_CHANGED, payload);
        }
        Ok(())
    }

    pub fn load_member_permissions(&mut self, user_id: &str) -> Result<(), String> {
        self.in_room()?;
        let user_id = required(user_id, "userId")?;
        let payload = self.permission_json(&user_id);
        self.emit(USER_PERMISSIONS_CHANGED, payload);
        Ok(())
    }

    // ── stage ───────────────────────────────────────────────────────────────

    pub fn stage_action(&mut self, user_id: &str, action: Stage) -> Result<(), String> {
        self.teacher()?;
        let user_id = required(user_id, "userId")?;
        let raised = self.raised.contains(&user_id);
        let on_stage = self.on_stage.contains(&user_id);
        match action {
            Stage::Approve | Stage::Reject if !raised => return Err(fail("InvalidState", format!("{} has not raised a hand", user_id))),
            Stage::Invite if on_stage => return Err(fail("InvalidState", format!("{} is already on stage", user_id))),
            Stage::Remove if !on_stage => return Err(fail("InvalidState", format!("{} is not on stage", user_id))),
            _ => {}
        }
        self.raised.retain(|u| *u != user_id);
        let status = match action {
            Stage::Approve | Stage::Invite => {
                self.on_stage.push(user_id.clone());
                "on"
            }
            _ => {
                self.on_stage.retain(|u| *u != user_id);
                "off"
            }
        };
        if let Some(m) = self.members.iter_mut().find(|m| m.user_id == user_id) {
            m.stage_status = Some(status.into());
        }
        self.stage_events();
        Ok(())
    }

    pub fn own_stage(&mut self, action: Stage) -> Result<(), String> {
        self.in_room()?;
        let me = self.me();
        match action {
            Stage::Raise => {
                if self.is_teacher() || self.on_stage.contains(&me) || self.raised.contains(&me) {
                    return Err(fail("InvalidState", "a hand can be raised only off stage, once"));
                }
                self.raised.push(me);
            }
            Stage::Cancel => {
                if !self.raised.contains(&me) {
                    return Err(fail("InvalidState", "no hand is raised"));
                }
                self.raised.retain(|u| *u != me);
            }
            _ => {
                if !self.on_stage.contains(&me) {
                    return Err(fail("InvalidState", "not on stage"));
                }
                self.on_stage.retain(|u| *u != me);
            }
        }
        self.stage_events();
        Ok(())
    }

    // ── members ─────────────────────────────────────────────────────────────

    fn upsert(&mut self, member: Member) {
        match self.members.iter_mut().find(|m| m.user_id == member.user_id) {
            Some(m) => {
                m.role = member.role.or(m.role.take());
                m.stage_status = member.stage_status.or(m.stage_status.take());
                m.joined_at = member.joined_at.or(m.joined_at.take());
                m.display_name = member.display_name.or(m.display_name.take());
                m.avatar_url = member.avatar_url.or(m.avatar_url.take());
            }
            None => self.members.push(member),
        }
    }

    pub fn load_members(&mut self, cursor: &str) -> Result<(), String> {
        self.in_room()?;
        let start = if cursor.trim().is_empty() { 0 } else { cursor.trim().parse::<usize>().map_err(|_| fail("InvalidArgument", format!("bad cursor {}", cursor)))? };
        if start > self.members.len() {
            return Err(fail("InvalidArgument", format!("cursor {} is past the end", cursor)));
        }
        self.page_start = start;
        self.emit(MEMBERS_CHANGED, obj(vec![("count", num(self.members.len() as u64))]));
        Ok(())
    }

    pub fn backend_snapshot(&mut self) -> Result<Vec<u8>, String> {
        self.ready()?;
        let end = (self.page_start + MEMBER_PAGE_SIZE).min(self.members.len());
        let mut w = Wire::default();
        w.opt_str(self.room_id.as_deref())
            .i32(self.class_phase + 1)
            .i32(self.lifecycle + 1)
            .opt_str(self.user_id.as_deref())
            .strs(&self.on_stage)
            .strs(&self.raised)
            .opt_str(self.title.as_deref())
            .bool(self.need_live)
            .i32((end - self.page_start.min(end)) as i32);
        for m in &self.members[self.page_start.min(end)..end] {
            w.str(&m.user_id);
            for field in [&m.role, &m.stage_status, &m.joined_at, &m.display_name, &m.avatar_url, &m.microphone, &m.camera] {
                w.opt_str(field.as_deref());
            }
        }
        w.i32(self.members.len() as i32);
        let next = if end < self.members.len() { Some(end.to_string()) } else { None };
        w.opt_str(next.as_deref());
        Ok(w.0)
    }

    pub fn room_state(&mut self) -> Result<Vec<u8>, String> {
        self.ready()?;
        let mut w = Wire::default();
        w.i32(self.room_phase + 1)
            .opt_str(self.room_id.as_deref())
            .opt_str(self.user_id.as_deref())
            .bool(self.audio_muted)
            .bool(self.video_muted)
            .strs(&self.remote_video);
        Ok(w.0)
    }

    // ── policies ────────────────────────────────────────────────────────────

    fn policy(list: &mut Vec<Json>, action: &str, blocker: Option<&str>) {
        list.push(obj(vec![("action", s(action)), ("available", Json::Bool(blocker.is_none())), ("reason", blocker.map(s).unwrap_or(Json::Null))]));
    }

    pub fn interaction_policy_json(&mut self) -> Result<String, String> {
        self.ready()?;
        let me = self.me();
        let out_of_room = self.in_room().err().map(|_| "not_in_room");
        let teacher_only = out_of_room.or(if self.is_teacher() { None } else { Some("teacher_only") });
        let ended = self.lifecycle >= 2;
        let mut list = Vec::new();
        Self::policy(&mut list, "start_class", teacher_only.or(if ended { Some("class_ended") } else if self.class_phase == CLASS_IN { Some("class_in_progress") } else { None }));
        Self::policy(&mut list, "end_class", teacher_only.or(if self.class_phase != CLASS_IN { Some("class_not_started") } else { None }));
        let raise = if self.is_teacher() {
            Some("students_only")
        } else if self.on_stage.contains(&me) {
            Some("on_stage")
        } else if self.raised.contains(&me) {
            Some("hand_raised")
        } else {
            None
        };
        Self::policy(&mut list, "raise_hand", out_of_room.or(raise));
        let message = if self.message_blocked() { Some("message_revoked") } else { None };
        Self::policy(&mut list, "send_message", out_of_room.or(message));
        Self::policy(&mut list, "revoke_all_message_permission", teacher_only);
        Ok(Json::Arr(list).to_string())
    }

    pub fn member_action_policy_json(&mut self, user_id: &str) -> Result<String, String> {
        self.ready()?;
        let user_id = required(user_id, "userId")?;
        let out_of_room = self.in_room().err().map(|_| "not_in_room");
        let base = out_of_room.or(if !self.is_teacher() { Some("teacher_only") } else if user_id == self.me() { Some("self") } else { None });
        let on_stage = self.on_stage.contains(&user_id);
        let raised = self.raised.contains(&user_id);
        let mut list = Vec::new();
        Self::policy(&mut list, "grant_microphone", base);
        Self::policy(&mut list, "revoke_microphone", base);
        Self::policy(&mut list, "invite_on_stage", base.or(if on_stage { Some("on_stage") } else { None }));
        Self::policy(&mut list, "remove_from_stage", base.or(if on_stage { None } else { Some("not_on_stage") }));
        Self::policy(&mut list, "approve_on_stage", base.or(if raised { None } else { Some("hand_not_raised") }));
        Self::policy(&mut list, "reject_on_stage", base.or(if raised { None } else { Some("hand_not_raised") }));
        Ok(Json::Arr(list).to_string())
    }

    // ── IM ──────────────────────────────────────────────────────────────────

    fn message_blocked(&self) -> bool {
        let own = self.perms.get(&self.me()).and_then(|p| p.message);
        !self.is_teacher() && (own == Some(false) || self.messages_revoked && own != Some(true))
    }

    pub fn send_im_message(&mut self, content: &str) -> Result<(), String> {
        self.in_room()?;
        if content.trim().is_empty() {
            return Err(fail("InvalidArgument", "message is empty"));
        }
        if self.message_blocked() {
            return Err(fail("PermissionDenied", "messaging is revoked"));
        }
        let id = format!("local-{}", self.next());
        let msg = Msg { id, conversation_id: self.room_id.clone().unwrap_or_default(), sender_id: self.me(), content: content.to_string(), sent_at: now_ms() };
        self.messages.push(msg);
        self.emit(IM_MESSAGE_OUTBOUND, obj(vec![("content", s(content))]));
        Ok(())
    }

    pub fn im_messages(&mut self) -> Result<Vec<u8>, String> {
        self.ready()?;
        let mut w = Wire::default();
        w.i32(self.messages.len() as i32);
        for m in &self.messages {
            w.str(&m.id).str(&m.conversation_id).str(&m.sender_id).str(&m.content).u64(m.sent_at);
        }
        Ok(w.0)
    }

    // ── whiteboard ──────────────────────────────────────────────────────────

    pub fn send_whiteboard(&mut self, sync: bool, payload: &str) -> Result<(), String> {
        self.in_room()?;
        let data = parse(payload)?;
        if !data.is_obj() {
            return Err(fail("InvalidArgument", "whiteboard payload must be a JSON object"));
        }
        if self.whiteboard != "ready" {
            return Err(fail("InvalidState", "the whiteboard is not available"));
        }
        if !sync {
            self.emit(WHITEBOARD_LIVE_STROKE_OUTBOUND, data);
            return Ok(());
        }
        let app_id = self.ready()?.app_id.clone();
        let envelope = obj(vec![
            ("v", Json::Num(1.0)),
            ("signalId", s(&format!("sig-{}-{}", now_ms(), self.next()))),
            ("type", s("whiteboard.sync")),
            ("classroomId", opt(&self.room_id)),
            ("appId", s(&app_id)),
            ("ts", s(&now_ms().to_string())),
            ("senderId", opt(&self.user_id)),
            ("data", data),
        ]);
        self.emit(WHITEBOARD_SYNC_OUTBOUND, envelope);
        Ok(())
    }

    // ── provider events ─────────────────────────────────────────────────────

    pub fn apply_provider_event(&mut self, domain: &str, payload: &str) -> Result<(), String> {
        self.ready()?;
        let event = parse(payload)?;
        let kind = event.text("type").ok_or_else(|| fail("InvalidArgument", "provider event has no type"))?;
        if domain != "im" && domain != "rtc" {
            return Err(fail("InvalidArgument", format!("unknown provider domain {}", domain)));
        }
        if self.room_phase == ROOM_IDLE {
            return Ok(());
        }
        match (domain, kind.as_str()) {
            ("im", "connection") => {
                let status = event.text("status").unwrap_or_default();
                if !matches!(status.as_str(), "connected" | "connecting") {
                    self.error(IM_PROVIDER_ERROR, format!("IM connection {}", status));
                }
            }
            ("im", "message") => {
                let (Some(id), Some(sender), Some(content)) = (event.text("id"), event.text("senderId"), event.get("content").and_then(Json::as_str)) else {
                    return Err(fail("InvalidArgument", "message needs id, senderId and content"));
                };
                if self.messages.iter().any(|m| m.id == id) {
                    return Ok(());
                }
                let sent_at = event.num("sentAt").map(|n| n as u64).unwrap_or_else(now_ms);
                let msg = Msg { id: id.clone(), conversation_id: self.room_id.clone().unwrap_or_default(), sender_id: sender.clone(), content: content.to_string(), sent_at };
                self.messages.push(msg);
                self.emit(IM_MESSAGE_RECEIVED, obj(vec![("id", s(&id)), ("senderId", s(&sender)), ("content", s(content)), ("sentAt", num(sent_at))]));
            }
            ("im", "signal") => {
                let signal = event.get("signal").filter(|v| v.is_obj()).cloned().ok_or_else(|| fail("InvalidArgument", "signal event has no signal"))?;
                self.apply_signal(&signal);
            }
            ("rtc", "entered") => {
                if self.room_phase == ROOM_RECONNECTING {
                    self.room_phase = ROOM_IN;
                    self.whiteboard_generation += 1;
                    let payload = obj(vec![("roomId", opt(&self.room_id)), ("generation", num(self.whiteboard_generation))]);
                    self.emit(WHITEBOARD_RECOVERY_REQUESTED, payload);
                }
            }
            ("rtc", "exited") => self.remote_video.clear(),
            ("rtc", "remote_video_available") => {
                let user = event.text("userId").ok_or_else(|| fail("InvalidArgument", "remote video event has no userId"))?;
                let available = event.flag("available").unwrap_or(false);
                self.remote_video.retain(|u| *u != user);
                if available {
                    self.remote_video.push(user.clone());
                }
                self.emit(STREAM_INFO_CHANGED, obj(vec![("userId", s(&user)), ("videoAvailable", Json::Bool(available))]));
            }
            ("rtc", "custom_message") => {
                if event.num("cmdId") == Some(WHITEBOARD_CMD_ID) {
                    let data = event.get("data").and_then(Json::as_str).unwrap_or("").to_string();
                    self.push(Ev { kind: WHITEBOARD_LIVE_STROKE_RECEIVED, payload: Some(data), ..Ev::default() });
                }
            }
            ("rtc", "connection_lost") => {
                if self.room_phase == ROOM_IN {
                    self.room_phase = ROOM_RECONNECTING;
                }
            }
            ("rtc", "error") => {
                let message = format!("{} ({})", event.text("message").unwrap_or_default(), event.text("code").unwrap_or_default());
                self.error(RTC_PROVIDER_ERROR, message);
            }
            _ => return Err(fail("InvalidArgument", format!("unknown {} event {}", domain, kind))),
        }
        Ok(())
    }

    fn apply_signal(&mut self, signal: &Json) {
        if signal.text("classroomId").map(|c| Some(c) != self.room_id).unwrap_or(false) {
            return;
        }
        let empty = Json::Obj(vec![]);
        let data = signal.get("data").filter(|d| d.is_obj()).unwrap_or(&empty).clone();
        let me = self.me();
        match signal.text("type").unwrap_or_default().as_str() {
            "classroom.started" if self.lifecycle < 2 => {
                self.class_phase = CLASS_IN;
                self.lifecycle = 1;
                self.started_at = Some(now_ms());
                self.class_events();
            }
            "classroom.ended" | "classroom.expired" => {
                self.class_phase = CLASS_ENDED;
                self.lifecycle = if signal.text("type").as_deref() == Some("classroom.ended") { 2 } else { 3 };
                self.ended_at = Some(now_ms());
                self.class_events();
            }
            "classroom.updated" => {
                if let Some(name) = data.text("name") {
                    self.title = Some(name);
                    self.class_events();
                }
            }
            "classroom.presence" => {
                for m in data.get("members").map(Json::as_arr).unwrap_or(&[]) {
                    let Some(id) = m.text("eduUserId") else { continue };
                    let stage = m.text("stageStatus");
                    self.on_stage.retain(|u| *u != id);
                    self.raised.retain(|u| *u != id);
                    match stage.as_deref() {
                        Some("on") => self.on_stage.push(id.clone()),
                        Some("raised") => self.raised.push(id.clone()),
                        _ => {}
                    }
                    let role = m.text("role").or_else(|| (id != me).then(|| "student".to_string()));
                    self.upsert(Member { user_id: id, role, stage_status: stage, display_name: m.text("nickname"), avatar_url: m.text("avatar"), ..Member::default() });
                }
                self.emit(MEMBERS_CHANGED, obj(vec![("count", num(self.members.len() as u64))]));
                self.stage_events();
            }
            "classroom.media_control" => {
                let target = data.text("userId").unwrap_or_default();
                if target != me && target != "all" {
                    return;
                }
                match data.text("action").as_deref() {
                    Some("mute_microphone") => {
                        self.audio_muted = true;
                        self.push(Ev { kind: TEACHER_MUTED_MY_MICROPHONE, muted: Some(true), ..Ev::default() });
                    }
                    Some("mute_camera") => {
                        self.video_muted = true;
                        self.push(Ev { kind: TEACHER_MUTED_MY_CAMERA, muted: Some(true), ..Ev::default() });
                    }
                    Some("prompt_microphone") | Some("prompt_camera") => self.set_hint(true, "student"),
                    _ => {}
                }
            }
            "whiteboard.sync" => {
                if let (Some(courseware), Some(seq)) = (data.text("coursewareId"), data.num("serverSeq")) {
                    let seq = seq as u64;
                    let last = self.whiteboard_seq.insert(courseware.clone(), seq);
                    if let Some(last) = last.filter(|l| seq > l + 1) {
                        self.emit(WHITEBOARD_SYNC_RELOAD_REQUESTED, obj(vec![("coursewareId", s(&courseware)), ("serverSeq", num(last))]));
                        return;
                    }
                }
                self.emit(WHITEBOARD_SYNC_RECEIVED, data);
            }
            _ => {}
        }
    }

    // ── telemetry ───────────────────────────────────────────────────────────

    pub fn flush_telemetry(&mut self) {
        if self.config.is_none() || self.telemetry_pending.values().any(|t| !matches!(t, Telemetry::Persist)) {
            return;
        }
        self.telemetry_effect(Telemetry::Restore, vec![("type", s("telemetry_restore")), ("key", s("outbox/"))]);
    }

    pub fn complete_telemetry_effect(&mut self, result: &str) {
        let Ok(result) = Json::parse(result) else { return };
        let Some(kind) = result.text("id").and_then(|id| self.telemetry_pending.remove(&id)) else { return };
        if result.flag("ok") != Some(true) {
            return;
        }
        match kind {
            Telemetry::Restore => {
                let value = result.get("value").cloned().unwrap_or(Json::Null);
                let list = match &value {
                    Json::Str(text) => Json::parse(text).unwrap_or(Json::Null),
                    other => other.clone(),
                };
                let records: Vec<String> = list.as_arr().iter().filter_map(|r| r.as_str().map(str::to_string)).collect();
                let keys: Vec<String> = records.iter().filter_map(|r| Json::parse(r).ok().and_then(|j| j.text("key"))).collect();
                if records.is_empty() || self.config.is_none() {
                    return;
                }
                let url = format!("{}/v1/telemetry/events", self.ready().map(|c| c.backend_base_url.trim_end_matches('/').to_string()).unwrap_or_default());
                let headers = self.auth_headers("application/x-ndjson");
                let body = records.join("\n") + "\n";
                self.telemetry_effect(Telemetry::Upload(keys), vec![("type", s("telemetry_upload")), ("url", s(&url)), ("headers", headers), ("body", s(&body))]);
            }
            Telemetry::Upload(keys) => {
                for key in keys {
                    self.telemetry_effect(Telemetry::Persist, vec![("type", s("telemetry_persist")), ("key", s(&key)), ("value", Json::Null)]);
                }
            }
            Telemetry::Persist => {}
        }
    }
}
