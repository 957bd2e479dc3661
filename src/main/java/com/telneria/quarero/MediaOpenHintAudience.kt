package com.telneria.quarero

/** 全员打开摄像头或麦克风提示展示给教师还是学生。 */
enum class MediaOpenHintAudience { Teacher, Student }
