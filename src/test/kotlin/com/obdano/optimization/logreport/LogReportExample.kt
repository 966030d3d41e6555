/*
 * Sends three in-app events and two ad events, runs the main looper until the uploads finish, and
 * prints what is left in each cache. The stored token and getUserOaidFinish must be set first;
 * without them the in-app events stay cached.
 */
package com.obdano.optimization.logreport

import android.os.Looper
import com.sen.basic.base.BaseApplication
import com.sen.basic.util.SPUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's example: a caller's use of LogReportManager, uploading to the log server stand-in
 * (start it first with `java stubs/LogServer.java`). Run with `mvn -B test -Dtest=LogReportExample`.
 */
@RunWith(RobolectricTestRunner::class)
class LogReportExample {
    @Test
    fun run() {
        // Robolectric has already run BaseApplication.onCreate, so the context is set.
        val context = BaseApplication.context!!
        SPUtils.put(context, "zfqluser_token", "example-token")
        LogReportManager.getUserOaidFinish = true

        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, "{\"page\":\"home\"}")
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, "video-1", 120, 30)
        val slot = LogAdType("A001", "banner")
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "banner", "placement-1")
        // adShow posts the ad cache at once, together with the click cached just before it.
        LogReportManager.sendAdEvent(slot, LogReportManager.adShow, "banner", "placement-1")

        // Past the 10 s tick; the uploads then come back to the main thread from the io thread.
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idleFor(Duration.ofSeconds(11))
        // Polls for about 2 s, because the answers come from the io thread and each one needs
        // another pass of the looper.
        repeat(40) {
            Thread.sleep(50)
            mainLooper.idle()
        }
        // An empty string means nothing is still waiting in that cache.
        println("inner cache: " + SPUtils.get(context, "zfqllog_crash_inner", "").ifEmpty { "empty" })
        println("ad cache: " + SPUtils.get(context, "zfqllog_crash_ad", "").ifEmpty { "empty" })
    }
}
