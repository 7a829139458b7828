/*
 * Companion fields are shared by the whole process with no locking; every sink is nullable, and
 * callers use ?.invoke, so an unset sink drops the event.
 */
package com.welvitor.meeting

import android.app.Application

/** 应用入口：当前服务器地址，以及屏幕共享服务把帧和状态交给界面的回调（MainActivity 设置）。 */
class MeetingApp : Application() {
    companion object {
        var serverUrl: String = ""
        var frameSink: ((String) -> Unit)? = null
        var startSink: (() -> Unit)? = null
        var stopSink: (() -> Unit)? = null
        var errorSink: ((String) -> Unit)? = null
    }
}
