/*
 * Drives LogReportManager under Robolectric against one MockWebServer and checks two things: the
 * event JSON cached in preferences under zfqllog_crash_inner and zfqllog_crash_ad, and the form
 * posts that reach the server. Events sit in the cache until tick() advances the paused main
 * looper by 10 s, and nextUpload then decodes the post's token and json fields. Uploads run on the
 * io scheduler and their answers come back through the main looper, so tests that need the outcome
 * poll with idleUntil. setUp must run first, because it resets the manager's shared state and the
 * server's queue.
 */
package com.obdano.optimization.logreport

import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sen.basic.base.BaseApplication
import com.sen.basic.constants.Constants
import com.sen.basic.util.SPUtils
import net.ApiModel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LogReportManagerTest {
    /**
     * One server serves the whole class and starts when the companion is first used; status is
     * volatile because the dispatcher reads it on the server's thread while tests set it on the
     * test thread.
     */
    companion object {
        @Volatile
        var status = 200

        val server = MockWebServer().apply {
            setDispatcher(object : Dispatcher() {
                // Every request gets the current status and the same body, so a test makes uploads
                // fail just by setting status to 500.
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setResponseCode(status).setBody("{\"code\":0}")
            })
            start()
        }
    }

    /**
     * One decoded post: the request path, the token field, and the json field's array split into
     * one JSONObject per event.
     */
    class Upload(val path: String, val token: String?, val events: List<JSONObject>)

    /**
     * Read on each use, since Robolectric builds a new application for each test and
     * BaseApplication.onCreate stores it.
     */
    private val context get() = BaseApplication.context!!
    private val slot = LogAdType("A1", "reward")

    @Before
    fun setUp() {
        // Must happen before anything first touches ApiModel.instance, because the lazy instance
        // reads baseUrl only once; server.url("/") ends in a slash, which Retrofit requires of a
        // base URL.
        ApiModel.baseUrl = server.url("/").toString()
        status = 200
        // Drains requests a previous test left behind, so nextUpload sees only this test's posts;
        // each poll waits up to 100 ms.
        while (server.takeRequest(100, TimeUnit.MILLISECONDS) != null) Unit
        // LogReportManager is an object: its state outlives a test, the main looper's queue doesn't.
        LogReportManager.getUserOaidFinish = false
        LogReportManager.canSkipOaid = false
        Constants.notFirst = false
        // set(null, …) only works if both are static fields of LogReportManager's class; if either
        // is renamed, getDeclaredField throws NoSuchFieldException and every test here fails in
        // setUp.
        for ((name, value) in listOf("mCrashTimer" to null, "lastUpTime" to 0L)) {
            LogReportManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
    }

    /**
     * Moves the main looper's clock 10 s ahead and runs everything due by then, which is what
     * starts the timed upload.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    /**
     * Polls every 10 ms and runs the main looper between polls so answers posted from the io
     * thread get delivered; fails after 5 s of wall time.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The cache holds a JSON array of strings, each one an event's JSON text, so every element is
     * parsed a second time; a missing or empty key gives an empty list.
     */
    private fun cached(key: String): List<JSONObject> =
        SPUtils.get(context, key, "").let { if (it.isEmpty()) emptyList() else JSON.parseArray(it, String::class.java).map(JSON::parseObject) }

    /**
     * Waits up to 5 s for a request, then splits the form body by hand; limit = 2 keeps any '='
     * inside a value. For example, json=%5B%7B%22a%22%3A1%7D%5D&token=t decodes to the json field
     * [{"a":1}] and the token field t.
     */
    private fun nextUpload(): Upload {
        val request = server.takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("nothing uploaded")
        val fields = request.body.readUtf8().split("&").associate {
            val (name, value) = it.split("=", limit = 2)
            name to URLDecoder.decode(value, "UTF-8")
        }
        val json = JSON.parseArray(fields["json"])
        return Upload(request.path, fields["token"], (0 until json.size).map(json::getJSONObject))
    }

    /**
     * The event's data field holds JSON text, not a nested object, so it has to be parsed again.
     */
    private fun data(event: JSONObject) = JSON.parseObject(event.getString("data"))

    @Test
    fun inAppEventsOfEveryFormGoOutOnTheTimerTick() {
        SPUtils.put(context, "zfqluser_token", "tok")
        LogReportManager.getUserOaidFinish = true
        // Seq starts at 1 because preferences begin empty in every test; getUserOaidFinish is what
        // lets the tick upload in-app events.
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, "{\"page\":1}")
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, "g1", 120, 30)
        // Sending only caches the events; nothing is posted before the tick.
        assertEquals(3, cached("zfqllog_crash_inner").size)

        tick()
        val upload = nextUpload()
        assertEquals("/log/inner", upload.path)
        assertEquals("tok", upload.token)
        val (plain, withData, video) = upload.events
        // Events are posted in call order, and seq follows the inner counter, so the video event
        // gets 3.
        assertEquals(listOf("K", "alive", "heartbeat", 1), listOf("type", "ocode", "otype", "seq").map(plain::get))
        assertEquals(mapOf("first" to 1), data(plain))
        // While Constants.notFirst is false, first=1 is put into data even when the caller gave
        // none, and it is merged into caller JSON.
        assertEquals(mapOf("page" to 1, "first" to 1), data(withData))
        assertEquals(listOf("g1", 120, 30, 3), listOf("videogroupid", "videotime", "videopaytime", "seq").map(video::get))
        assertEquals("", SPUtils.get(context, "zfqllog_crash_inner", ""))
    }

    @Test
    fun outOfAppEventGoesOutWithoutAnOaid() {
        // No stored token and no getUserOaidFinish, yet one event is still posted; sendInnerEvent
        // stays cached in the same state (see the gate test below).
        LogReportManager.sendOutInnerEvent(LogInnerType.K_ALIVE)
        tick()
        assertEquals(1, nextUpload().events.size)
    }

    @Test
    fun adEventsOfEveryOverloadGoOutOnTheTimerTick() {
        // A stored zfqluser_oaid is enough for ad events to upload on the tick, without
        // getUserOaidFinish.
        SPUtils.put(context, "zfqluser_oaid", "oaid")
        LogReportManager.sendAdEvent(slot, LogReportManager.adTrigger, "reward", "p1")
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "reward", "p1", "{\"k\":1}")
        LogReportManager.sendAdEvent(slot, LogReportManager.adFail, Any(), "reward", "t1")
        LogReportManager.sendAdEvent(slot, LogReportManager.adLoad, "reward", "p1", null, "t2")
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, Any(), "reward")

        tick()
        val upload = nextUpload()
        assertEquals("/log/ad", upload.path)
        // Read together with the adShow test: adTrigger is B0101, adShow B0102, adClick B0103,
        // adFail B0105, adLoad B0106, whichever overload is used.
        assertEquals(listOf("B0101", "B0103", "B0105", "B0106", "B0103"), upload.events.map { it["type"] })
        // The ad counter gives 1 to 5 in call order, across all five overloads.
        assertEquals(listOf(1, 2, 3, 4, 5), upload.events.map { it["seq"] })
        assertTrue(upload.events.all { it["adcode"] == "A1" && it["adtype"] == "reward" })
        assertEquals("", SPUtils.get(context, "zfqllog_crash_ad", ""))
    }

    @Test
    fun adShowUploadsTheWholeAdCacheAtOnce() {
        // There is no tick() here: adShow posts at once, and the earlier click goes out in the
        // same post, ahead of it.
        LogReportManager.getUserOaidFinish = true
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, "reward", "p1")
        LogReportManager.sendAdEvent(slot, LogReportManager.adShow, "reward", "p1")
        assertEquals(listOf("B0103", "B0102"), nextUpload().events.map { it["type"] })
    }

    @Test
    fun withoutTheOaidGateOnlyRefreshCrashDataSends() {
        // With neither getUserOaidFinish nor a stored oaid, the tick leaves both events cached;
        // only refreshCrashData sends them.
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendAdEvent(slot, LogReportManager.adShow, "reward", "p1")
        tick()
        assertEquals(1, cached("zfqllog_crash_inner").size)
        assertEquals(1, cached("zfqllog_crash_ad").size)

        LogReportManager.refreshCrashData(context)
        // The two posts may arrive in either order, so they are keyed by path.
        val uploads = listOf(nextUpload(), nextUpload()).associateBy { it.path }
        assertEquals("K", uploads.getValue("/log/inner").events.single()["type"])
        assertEquals("B0102", uploads.getValue("/log/ad").events.single()["type"])
    }

    @Test
    fun upAliveSendsOneHeartbeatPerAliveTime() {
        // Two calls back to back cache one K event whose data carries interval 60; the second call
        // adds nothing.
        LogReportManager.upAlive(context)
        LogReportManager.upAlive(context)
        val events = cached("zfqllog_crash_inner")
        assertEquals(1, events.size)
        assertEquals(mapOf("interval" to 60, "first" to 1), data(events[0]))
    }

    @Test
    fun aFailedUploadPutsTheBatchBackForALaterTick() {
        LogReportManager.getUserOaidFinish = true
        // The failed batch goes back into the cache only once the answer reaches the main thread,
        // so the test polls instead of checking straight away.
        status = 500
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        tick()
        nextUpload()
        idleUntil { cached("zfqllog_crash_inner").isNotEmpty() }

        status = 200
        tick()
        // The retried event keeps seq 1: the failure restores the same event instead of making a
        // new one.
        assertEquals(1, nextUpload().events.single()["seq"])
        assertEquals("", SPUtils.get(context, "zfqllog_crash_inner", ""))
    }

    @Test
    fun reportLogPostsTheMapAndAnswersOnTheMainThread() {
        // answeredOn is written on the main looper's thread, which is the test thread under
        // Robolectric, and only once idleUntil runs the looper.
        var answeredOn: Thread? = null
        LogReportManager.reportInnerLog(hashMapOf("json" to "[{\"a\":1}]", "token" to "t"))
            .subscribe { answeredOn = Thread.currentThread() }
        idleUntil { answeredOn != null }
        assertSame(Looper.getMainLooper().thread, answeredOn)
        val upload = nextUpload()
        assertEquals("/log/inner", upload.path)
        assertEquals(1, upload.events.single()["a"])

        // Only the post is checked here; nothing waits for the answer.
        LogReportManager.reportAdLog(hashMapOf("json" to "[]", "token" to "t")).subscribe()
        assertEquals("/log/ad", nextUpload().path)
    }

    @Test
    fun saveCrashLogNewAddsToTheStringSetOnTheSingleThread() {
        LogReportManager.saveInnerCrashLogNew(context, "{\"a\":1}")
        LogReportManager.saveAdCrashLogNew(context, "{\"b\":2}")
        // The empty task queues behind both saves on the single executor, so once get() returns
        // both writes have finished.
        SingleLineUtil.getInstance()!!.single.submit {}.get()
        assertEquals(setOf("{\"a\":1}"), SPUtils.get(context, "zfqllog_crash_inner", emptySet<String>()))
        assertEquals(setOf("{\"b\":2}"), SPUtils.get(context, "zfqllog_crash_ad", emptySet<String>()))
    }

    @Test
    fun inAppEventBodyFollowsNotFirstAndTheStoredSeq() {
        // A stored 41 makes the next event 42, and three events leave the counter at 44.
        SPUtils.put(context, "zfqlseq_num_inner", 41)
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, "not json")
        Constants.notFirst = true
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE)
        LogReportManager.sendInnerEvent(LogInnerType.K_ALIVE, "{\"k\":1}")

        // Text that isn't JSON goes into data unchanged; with notFirst true and no data, the field
        // is left out, and JSON data keeps only the caller's keys.
        val (notJson, empty, map) = cached("zfqllog_crash_inner")
        assertEquals(listOf(42, "not json"), listOf(notJson["seq"], notJson["data"]))
        assertFalse(empty.containsKey("data"))
        assertEquals(mapOf("k" to 1), data(map))
        assertEquals(44, SPUtils.get<Int>(context, "zfqlseq_num_inner", 0))
    }

    @Test
    fun adEventBodyMergesTaskIdAndSetsPlacementOnlyWithoutAdInfo() {
        SPUtils.put(context, "zfqluser_uid", "u1")
        SPUtils.put(context, "zfqlseq_num_inner", 7)
        // Ad events count on zfqlseq_num_ad, so 9 gives 10 then 11, while zfqlseq_num_inner stays
        // 7.
        SPUtils.put(context, "zfqlseq_num_ad", 9)
        LogReportManager.sendAdEvent(slot, LogReportManager.adTrigger, "reward", "p1", "{\"k\":1}", "t1")
        LogReportManager.sendAdEvent(slot, LogReportManager.adClick, Any(), "reward", "t2")

        // Without ad info the event gets ecpm 0 plus toponadformat and toponplacementid; the Any()
        // overload leaves those out; taskId joins data in both cases.
        val (noAdInfo, withAdInfo) = cached("zfqllog_crash_ad")
        assertEquals(listOf(10, "u1", 0, "reward", "p1"),
            listOf("seq", "userkey", "ecpm", "toponadformat", "toponplacementid").map(noAdInfo::get))
        assertEquals(mapOf("k" to 1, "first" to 1, "taskId" to "t1"), data(noAdInfo))
        assertEquals(11, withAdInfo["seq"])
        assertFalse(withAdInfo.containsKey("ecpm") || withAdInfo.containsKey("toponadformat"))
        assertEquals(mapOf("first" to 1, "taskId" to "t2"), data(withAdInfo))
        assertEquals(7, SPUtils.get<Int>(context, "zfqlseq_num_inner", 0))
    }
}
