// Stand-in for the device's part of screen capture (see README): the projection binder that the
// system's consent screen puts into its result on a device. Robolectric has no such screen.
package com.welvitor.meeting

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback

class ProjectionBinder : IMediaProjection.Stub() {
    private val callbacks = mutableListOf<IMediaProjectionCallback>()

    /** The consent screen's result data on RESULT_OK. */
    fun consentResult(): Intent = Intent().putExtras(android.os.Bundle().apply {
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this@ProjectionBinder)
    })

    override fun start(callback: IMediaProjectionCallback) = registerCallback(callback)
    override fun stop() = callbacks.toList().forEach { it.onStop() }
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
