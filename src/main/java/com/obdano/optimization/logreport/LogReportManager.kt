/*
 * Records in-app events and ad events as JSON strings, caches them in SharedPreferences and
 * uploads them in batches to two log endpoints. Each send call builds one event through
 * toInnerJson or toAdJson, which stamp it with the current time and a persisted sequence number
 * for its kind. The event is appended to the JSON list under "zfqllog_crash_inner" or
 * "zfqllog_crash_ad". Then either a shared 10-second repeating timer is started or, for ad show
 * events, the upload runs at once. An upload takes the whole cached list, deletes the key and
 * posts the list as a JSON array with the stored token; on failure the batch is merged back into
 * whatever was cached meanwhile. A second group of methods (the *New variants, sendRequest,
 * upInnerData, upAdData) either keeps events in a string set under the same keys or leaves the
 * list in place and trims its head after a successful send.
 */
package com.obdano.optimization.logreport

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sen.basic.base.BaseApplication
import com.sen.basic.bean.BaseBean
import com.sen.basic.constants.Constants
import com.sen.basic.net.ScheTransFormer
import com.sen.basic.util.JsonUtil
import com.sen.basic.util.LgUtil
import com.sen.basic.util.OutAppHandlerUtil
import com.sen.basic.util.SPUtils
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.functions.Consumer
import java.lang.reflect.Type
import java.util.concurrent.ExecutorService
import kotlin.jvm.JvmStatic
import net.ApiModel

/**
 * A process-wide singleton, so the flags, timer, counter and cache keys below are shared by every
 * caller.
 */
object LogReportManager {
    /**
     * These codes are the type strings that reportAdLog compares against; only adShow takes the
     * immediate-upload path, every other code waits for the timer.
     */
    const val adTrigger = "B0101" //广告触发
    const val adShow = "B0102" //广告展示
    const val adClick = "B0103" //广告点击
    const val adFail = "B0105" //广告失败
    const val adLoad = "B0106" //广告源加载
    /**
     * Starts at 0 in each process, so the first upAlive call sends as long as the stored interval
     * is shorter than the current epoch time.
     */
    private var lastUpTime :Long = 0 //最后上报时间

    /**
     * An upload may run when any one of these holds: canSkipOaid, this flag, or a non-empty stored
     * "zfqluser_oaid". The timer and the show-event path both apply that rule.
     */
    var getUserOaidFinish = false //是否拿到了获取oaid任务结束的标志
    /**
     * Every send method overwrites this, so the timer sees the value from the most recent call.
     * Only sendOutInnerEvent sets it to true.
     */
    var canSkipOaid = false //是否是可以跳过oaid的情况上报
    private var mTimer:CountDownTimer? = null
    /**
     * Created once, lazily, on the main thread by startCrashTimer. The null check there keeps a
     * single repeating timer alive however many events arrive.
     */
    private var mCrashTimer:CountDownTimer? = null
    /**
     * Serializes and parses the cached event lists, which are JSON arrays of JSON-encoded event
     * strings.
     */
    private val mGson = Gson()
    // Holds the uploads in flight; upInnerCrashData and upAdCrashData delete their entry when the
    // upload ends.
    val mCompositeSubscription = CompositeDisposable()
    /**
     * Cycles 1, 2, 3, 4, 5, 0, 1, ... across both *New save methods and sets how long each queued
     * save sleeps.
     */
    private var logNum = 0
    /**
     * If SingleLineUtil gives no instance, this is null and the *New save methods queue nothing.
     */
    private val sService: ExecutorService? = SingleLineUtil.getInstance()?.single
    //添加防止崩溃的日志上报机制
    private val isCrash = true
    private val isAdCrash = true

    /**
     * App内事件上报
     */
    @JvmStatic
    fun sendInnerEvent(logInnerType: LogInnerType?){
        // A null type is dropped before any flag is touched or any event is built.
        if (logInnerType == null){
            return
        }
        // Resetting the flag makes the next timer firing wait for an oaid, even if an earlier
        // sendOutInnerEvent allowed skipping it.
        canSkipOaid = false
        reportInnerLog(logInnerType,null)
    }

    /**
     * Same as sendInnerEvent except that it sets canSkipOaid to true. The next timer firing then
     * uploads both caches without an oaid, until another send call resets the flag.
     */
    @JvmStatic
    fun sendOutInnerEvent(logInnerType: LogInnerType?){
        if (logInnerType == null){
            return
        }
        canSkipOaid = true
        reportInnerLog(logInnerType,null)
    }

    /**
     * data is expected to be a JSON object string; toInnerJson adds the "first" marker to it on a
     * first run, and otherwise stores it as given.
     */
    fun sendInnerEvent(logInnerType: LogInnerType?,data:String?){
        if (logInnerType == null){
            return
        }
        canSkipOaid = false

        reportInnerLog(logInnerType,data)
    }

    /**
     * The three video values become top-level fields of the event, and no data string is passed.
     */
    fun sendInnerEvent(logInnerType: LogInnerType?,videogroupid:String,videotime:Int,videopaytime:Int){
        if (logInnerType == null){
            return
        }
        canSkipOaid = false
        reportInnerLog(logInnerType,videogroupid,videotime,videopaytime)
    }

    /**
     * 广告事件上报
     * @param type  触发B0101 展示B0102  点击B0103  失败B0105  广告源加载B0106
     */
    fun sendAdEvent(logAdType: LogAdType?,
                    type:String?,
                    adType:String?,
                    adId:String?){
        if (logAdType == null){
            return
        }
        canSkipOaid = false
        // adInfo and showEcpmInfo are null, so toAdJson writes ecpm 0 along with adType and adId
        // as the format and placement fields.
        reportAdLog(logAdType,type,null,null,adType,adId,null,null,null,null)
    }

    /**
     * 广告事件上报
     * @param type  触发B0101 展示B0102  点击B0103  失败B0105  广告源加载B0106
     */
    fun sendAdEvent(logAdType: LogAdType?,
                    type:String?,
                    adType:String?,
                    adId:String?,
                    data:String?){
        if (logAdType == null){
            return
        }
        canSkipOaid = false
        reportAdLog(logAdType,type,null,null,adType,adId,data,null,null,null)
    }

    /**
     * 广告事件上报
     * @param type  触发B0101 展示B0102  点击B0103  失败B0105  广告源加载B0106
     */
    fun sendAdEvent(logAdType: LogAdType?,type:String?,adInfo:Any?,adType:String?,taskId:String?){
        // With a non-null adInfo, toAdJson writes neither ecpm nor the format and placement
        // fields, so adType is not recorded. adInfo itself is never serialized; only its presence
        // matters.
        if (logAdType == null){
            return
        }
        canSkipOaid = false
        reportAdLog(logAdType,type,adInfo,null,adType,null,null,taskId,null,null)
    }

    /**
     * Topon的广告事件上报
     * @param type  触发B0101 展示B0102  点击B0103  失败B0105  广告源加载B0106
     *
     */
    fun sendAdEvent(logAdType: LogAdType?,type:String?,adType:String?,adId:String?,data:String?,taskId:String?){
        // The only overload that passes data and taskId together; toAdJson merges taskId into data
        // when data parses as a map.
        if (logAdType == null){
            return
        }
        canSkipOaid = false
        reportAdLog(logAdType,type,null,null,adType,adId,data,taskId,null,null)
    }

    /**
     * 广告事件上报
     * @param type  触发B0101 展示B0102  点击B0103  失败B0105  广告源加载B0106
     */
    fun sendAdEvent(logAdType: LogAdType?,type:String?,adInfo:Any?,adType:String?){
        // Like the adInfo overload above but without a taskId, so the data field carries only the
        // first-run marker, if any.
        if (logAdType == null){
            return
        }
        canSkipOaid = false

        reportAdLog(logAdType,type,adInfo,null,adType,null,null,null,null,null)
    }

    /**
     * All shown callers pass null for adError, showEcpmInfo and showId, so the aderror and showid
     * branches of toAdJson are not reached from here.
     */
    private fun reportAdLog(
        logAdType: LogAdType,
        type: String?,
        adInfo: Any?,
        adError: String?,
        adType: String?,
        adId: String?,
        data: String?,
        taskId: String?,
        showEcpmInfo: Any?,
        showId: String?
    ){
        // The event is cached before anything else, so an upload started next, or by a later timer
        // firing, picks it up along with older ad events.
        saveAdCrashLog(BaseApplication.context!!, toAdJson(logAdType,type,adInfo,adError,adType,adId,data,taskId,showEcpmInfo,showId))
        //展示事件在能拿到oaid时即时上报，其余事件交给定时器集中上报
        if (type.equals(adShow)){
            // Returning here leaves the show event in the cache without starting the timer, so it
            // waits for a later event's timer or for refreshCrashData. A null type compares
            // unequal and takes the timer branch.
            if (!canSkipOaid && !getUserOaidFinish && SPUtils.get(BaseApplication.context!!,"zfqluser_oaid","").length <= 0){
                return
            }
            // Uploads the whole ad cache, not only this event, and skips the timer.
            upAdCrashData(BaseApplication.context!!)
        }else {
            startCrashTimer(BaseApplication.context!!)
        }
    }

    /**
     * In-app events are never uploaded at once; they always wait for the timer.
     */
    private fun reportInnerLog(logInnerType: LogInnerType,data:String?){
        saveInnerCrashLog(BaseApplication.context!!, toInnerJson(logInnerType,data,null,null,null))
        startCrashTimer(BaseApplication.context!!)
    }

    /**
     * Same as the other reportInnerLog, but passes only the video fields and no data string.
     */
    private fun reportInnerLog(logInnerType: LogInnerType,videogroupid:String,videotime:Int,videopaytime:Int){
        saveInnerCrashLog(BaseApplication.context!!, toInnerJson(logInnerType,null,videogroupid,videotime,videopaytime))
        startCrashTimer(BaseApplication.context!!)
    }


    //每10秒循环一次，满足条件时上报缓存的日志
    private fun startCrashTimer(context: Context) {
        // Android's CountDownTimer posts to a Handler on the thread that creates it, so creation
        // is moved to the main thread.
        OutAppHandlerUtil.runInMainTheard(Runnable {
            if (mCrashTimer == null){
                // Runs for 10 s with unused 1 s ticks; onFinish restarts it, so it fires about
                // every 10 s for the life of the process. Nothing here cancels it.
                mCrashTimer = object :CountDownTimer(
                    10 * 1000L, 1000
                ){
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        // The timer is restarted before the upload, so a throw in the upload code
                        // does not stop the cycle.
                        mCrashTimer!!.start()
                        // Checked at each firing, so events cached before an oaid exists are held
                        // until a later firing passes this test.
                        if (canSkipOaid || getUserOaidFinish || (SPUtils.get(context, "zfqluser_oaid", "").length > 0) ) {
                            upInnerCrashData(context)
                            upAdCrashData(context)
                        }

                    }
                }
                mCrashTimer?.start()
            }
        })
    }

    /**
     * Flushes both caches at once, bypassing the oaid gate and the timer.
     */
    fun refreshCrashData(context: Context) {
        LgUtil.e("LogReportManager","refreshCrashData")
        upInnerCrashData(context)
        upAdCrashData(context)
    }


    /**
     * Schedules nothing: it calls upAdData once, and only when the same oaid condition as the
     * timer holds.
     */
    private fun startTimer(context: Context) {
        if (canSkipOaid || getUserOaidFinish || (SPUtils.get(context, "zfqluser_oaid", "").length > 0) ) {
            upAdData(context)
        }
    }

    /**
     * Adds the event to a string set on the single executor, so saves run one after another rather
     * than racing. A set keeps one copy of identical strings.
     */
    internal fun saveInnerCrashLogNew(context: Context,data: String){
        logNum++
        if (logNum > 5){
            logNum = 0
        }
        val saveTask = Runnable {
            try {
                // logNum is read when the task runs, not when it is queued. For example, if three
                // calls have been made by then, logNum is 3 and the task sleeps 30 ms.
                Thread.sleep(
                    (logNum*10).toLong()
                )
                var crashsJson: Set<String>? = SPUtils.get(context, "zfqllog_crash_inner", emptySet<String>())
                if (crashsJson != null) {
                    // The read set is copied into a new HashSet, and that new instance is written
                    // back.
                    var sets = HashSet<String>(crashsJson)
                    sets.add(data)
                    SPUtils.put(context, "zfqllog_crash_inner", sets)
                }else{
                    var sets = HashSet<String>()
                    sets.add(data)
                    SPUtils.put(context, "zfqllog_crash_inner", sets)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        sService?.execute(saveTask)
    }

    /**
     * Runs on the caller's thread as read, append, write. Example: an empty cache becomes a
     * one-element list; a cache holding ["a"] becomes ["a","b"].
     */
    private fun saveInnerCrashLog(context: Context,data: String){
        var listData = SPUtils.get(context, "zfqllog_crash_inner", "")
        if (TextUtils.isEmpty(listData)){
            val list : MutableList<String> = ArrayList()
            list.add(data)
            listData = mGson.toJson(list)
            SPUtils.put(context, "zfqllog_crash_inner",listData)
        }else{
            val type: Type = object : TypeToken<List<String?>?>() {}.type // 创建list的类型
            val logList: MutableList<String> =
                mGson.fromJson(listData, type)
            logList.add(data)
            listData = mGson.toJson(logList)
            SPUtils.put(context, "zfqllog_crash_inner",listData)
        }
    }

    /**
     * Inserts the old batch at index 0 so it stays ahead of newer events. Example: cache ["c"]
     * plus oldList ["a","b"] gives ["a","b","c"].
     */
    private fun saveInnerCrashLog(context: Context,oldList: List<String>){
        var listData = SPUtils.get(context, "zfqllog_crash_inner", "")
        if (TextUtils.isEmpty(listData)){
            val list : MutableList<String> = ArrayList()
            list.addAll(0,oldList)
            listData = mGson.toJson(list)
            SPUtils.put(context, "zfqllog_crash_inner",listData)
        }else{
            val type: Type = object : TypeToken<List<String?>?>() {}.type // 创建list的类型
            val logList: MutableList<String> =
                mGson.fromJson(listData, type)
            logList.addAll(0,oldList)
            listData = mGson.toJson(logList)
            SPUtils.put(context, "zfqllog_crash_inner",listData)
        }
    }

    /**
     * Takes the whole in-app cache as one batch. Deleting the key before the request means events
     * cached during the upload start a fresh list and are not sent twice.
     */
    internal fun upInnerCrashData(context: Context) {
        val crashsJson = SPUtils.get(BaseApplication.context, "zfqllog_crash_inner", "")
        if (crashsJson != null) {
            if (crashsJson.length > 0) {
                val type: Type = object : TypeToken<List<String?>?>() {}.type
                val list = JsonUtil.parseJsonToList<String>(crashsJson, type) as List<String>
                // From here on the batch exists only in the local list and in the error handler's
                // closure.
                SPUtils.remove(context, "zfqllog_crash_inner")
                if (list.size > 0) {
                    val arrayLog = JSONArray()
                    for (j in list.indices) {
                        // Each cached string is parsed back into an object, so the payload is an
                        // array of objects rather than an array of strings.
                        arrayLog.add(JSON.parseObject(list.get(j)))
                    }
                    LgUtil.i("logdev", "upInnerCrashData-------------->$arrayLog")
                    val parms = HashMap<String, String?>()
                    parms["json"] = arrayLog.toString()
                    parms["token"] =
                        SPUtils.get(BaseApplication.context, "zfqluser_token", "")
                    // The placeholder is registered before subscribing, so the doFinally delete
                    // always finds its entry, even if the request ends right away.
                    val upload = SerialDisposable()
                    mCompositeSubscription.add(upload)
                    // Success needs no cache work because the key is already gone. Any emitted
                    // BaseBean counts as success, whatever its content.
                    upload.set(reportInnerLog(parms).doFinally { mCompositeSubscription.delete(upload) }.subscribe(Consumer { }, Consumer {
                        //上报失败时把数据放回缓存
                        val crashsJson =
                            SPUtils.get(BaseApplication.context, "zfqllog_crash_inner", "")
                        val type: Type =
                            object : TypeToken<List<String?>?>() {}.type
                        // The failed batch goes after whatever was cached during the upload.
                        // Example: batch ["a","b"] and new entry ["c"] give ["c","a","b"]. If
                        // nothing parses back, the batch alone is stored.
                        val arrayList = JsonUtil.parseJsonToList<String>(crashsJson, type) as ArrayList<String>?
                        if (arrayList != null) {
                            arrayList.addAll(list)
                            val array = mGson.toJson(arrayList)
                            SPUtils.put(context, "zfqllog_crash_inner", array)
                        }else{
                            val newList : ArrayList<String> = ArrayList()
                            newList.addAll(list)
                            val array = mGson.toJson(newList)
                            SPUtils.put(context, "zfqllog_crash_inner", array)
                        }
                    }))
                }
            }
        }
    }

    /**
     * The same flow as upInnerCrashData, applied to the ad cache key and sent to the ad endpoint.
     */
    internal fun upAdCrashData(context: Context) {
        val crashsJson =
            SPUtils.get(BaseApplication.context, "zfqllog_crash_ad", "")
        if (crashsJson != null) {
            if (crashsJson.length > 0) {
                val type: Type = object : TypeToken<List<String?>?>() {}.type
                val list = JsonUtil.parseJsonToList<String>(crashsJson, type) as List<String>
                // Deleted before the request so ad events saved during the upload, such as another
                // show event, go into a new list.
                SPUtils.remove(context, "zfqllog_crash_ad")
                if (list.isNotEmpty()) {
                    val arrayLog = JSONArray()
                    for (j in list.indices) {
                        arrayLog.add(JSON.parseObject(list[j]))
                    }
                    LgUtil.i("logdev", "upAdCrashData-------------->$arrayLog")
                    val parms = HashMap<String, String?>()
                    parms["json"] = arrayLog.toString()
                    parms["token"] =
                        SPUtils.get(BaseApplication.context, "zfqluser_token", "")
                    val upload = SerialDisposable()
                    mCompositeSubscription.add(upload)
                    upload.set(reportAdLog(parms).doFinally { mCompositeSubscription.delete(upload) }.subscribe(Consumer { }, Consumer {
                        //上报失败时把数据放回缓存
                        val crashsJson =
                            SPUtils.get(BaseApplication.context, "zfqllog_crash_ad", "")
                        val type: Type =
                            object : TypeToken<List<String?>?>() {}.type
                        val arrayList = JsonUtil.parseJsonToList<String>(crashsJson, type) as ArrayList<String>?
                        if (arrayList != null) {
                            arrayList.addAll(list)
                            val array = mGson.toJson(arrayList)
                            SPUtils.put(context, "zfqllog_crash_ad", array)
                        }else{
                            val newList : ArrayList<String> = ArrayList()
                            newList.addAll(list)
                            val array = mGson.toJson(newList)
                            SPUtils.put(context, "zfqllog_crash_ad", array)
                        }
                    }))
                }
            }
        }
    }

    /**
     * Shares logNum with saveInnerCrashLogNew but multiplies by 30. For example, logNum 4 gives a
     * 120 ms sleep.
     */
    internal fun saveAdCrashLogNew(context: Context,data: String){
        logNum++
        if (logNum > 5){
            logNum = 0
        }
        val saveTask = Runnable {
            try {
                Thread.sleep(
                    (logNum*30).toLong()
                )
                var crashsJson: Set<String>? = SPUtils.get(context, "zfqllog_crash_ad", emptySet<String>())
                if (crashsJson != null) {
                    var sets = HashSet<String>(crashsJson)
                    sets.add(data)
                    SPUtils.put(context, "zfqllog_crash_ad", sets)
                }else{
                    var sets = HashSet<String>()
                    sets.add(data)
                    SPUtils.put(context, "zfqllog_crash_ad", sets)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        sService?.execute(saveTask)
    }

    /**
     * Called from reportAdLog on the caller's thread, before it decides between an immediate
     * upload and the timer.
     */
    private fun saveAdCrashLog(context: Context,data: String){
        var listData = SPUtils.get(context, "zfqllog_crash_ad", "")
        if (TextUtils.isEmpty(listData)){
            val list : MutableList<String> = ArrayList()
            list.add(data)
            listData = mGson.toJson(list)
            SPUtils.put(context, "zfqllog_crash_ad",listData)
        }else{
            val type: Type = object : TypeToken<List<String?>?>() {}.type // 创建list的类型
            val logList: MutableList<String> =
                mGson.fromJson(listData, type)
            logList.add(data)
            listData = mGson.toJson(logList)
            SPUtils.put(context, "zfqllog_crash_ad",listData)
        }
    }

    /**
     * 上报App内事件
     */
    private fun upInnerData(context: Context) {
        // Unlike upInnerCrashData, this leaves the cache in place; sendRequest with isCrash true
        // trims it after a successful send.
        val listData = SPUtils.get(context, "zfqllog_crash_inner", "")
        // The flag defaults to true, so nothing is sent until "zfqlshowAgreement" has been stored
        // as false.
        val showAgreement = SPUtils.get(context,"zfqlshowAgreement",true)
        if (!TextUtils.isEmpty(listData) && !showAgreement){
            val type: Type = object : TypeToken<List<String?>?>() {}.type
            val logList: List<String> =
                mGson.fromJson(listData, type)
            if (logList != null && logList.isNotEmpty()){
                sendRequest(context,logList,true)
            }
        }
    }

    /**
     * 上报
     * @param upList 上报的数据
     * @param isCrash 是否防止崩溃机制启用上传
     */
    private fun sendRequest(context: Context, upList: List<String>, isCrash: Boolean){
        // Blank entries are skipped; every other entry is parsed into an object for the payload
        // array.
        val arrayLog = JSONArray()
        upList.forEach {
            if (TextUtils.isEmpty(it)) return@forEach
            arrayLog.add(JSON.parseObject(it))
        }
        val jsonStr = "" + arrayLog.toString()
        LgUtil.i("logdev",
            "应用内日志上报jsonStr---------------->$jsonStr"
        )

        if (!TextUtils.isEmpty(jsonStr)){
            val parms: MutableMap<String, String?> = HashMap()
            parms["json"] = jsonStr
            parms["token"] =
                SPUtils.get(BaseApplication.context,"zfqluser_token","")
            // On success it removes one entry from the head of the cache for each item sent. This
            // relies on the sent items still being first. Example: cache [a,b,c] after sending
            // [a,b] becomes [c]; an emptied cache is stored as "".
            mCompositeSubscription.add(reportInnerLog(parms).subscribe({

                if (isCrash){
                    val crashsJson = SPUtils.get(context,"zfqllog_crash_inner","")
                    val type: Type = object :
                        TypeToken<List<String?>?>() {}.type
                    val arrayList = mGson.fromJson<ArrayList<String>>(crashsJson, type)
                    if (arrayList != null){
                        upList.forEach { i ->
                            if (arrayList.isNotEmpty()){
                                arrayList.removeAt(0)
                            }
                        }
                        if (arrayList.size > 0){
                            val array = mGson.toJson(arrayList)
                            SPUtils.put(context,"zfqllog_crash_inner",array)
                        }else{
                            SPUtils.put(context,"zfqllog_crash_inner","")
                        }
                    }
                }
            },{
                // With isCrash true the cache was never cleared, so the failed batch is still
                // stored. Only the non-crash mode puts the batch back, ahead of newer entries.
                if (!isCrash){
                    this.saveInnerCrashLog(context,upList)
                }

            }))
        }
    }

    /**
     * Builds the event as an object, saves it to the string set and calls startTimer. startTimer
     * uploads only ad data, so this in-app event waits for another path.
     */
    private fun reportInnerLogNew(logInnerType: LogInnerType,data:String?){
        val jsonObject = toInnerJsonObject(logInnerType,data)
        if (isCrash){
            saveInnerCrashLogNew(BaseApplication.context!!, jsonObject.toString())
            startTimer(BaseApplication.context!!)
        }

    }

    /**
     * toAdJsonObject takes no data argument, so this path cannot carry caller data beyond taskId.
     */
    private fun reportAdLogNew(
        logAdType: LogAdType,
        type: String?,
        adInfo: Any?,
        adError: String?,
        adType: String?,
        adId: String?,
        taskId: String?,
        showEcpmInfo: Any?,
        showId: String?
    ){
        val jsonObject = toAdJsonObject(logAdType,type,adInfo,adError,adType,adId,taskId,showEcpmInfo,showId)
        if (isAdCrash){
            saveAdCrashLogNew(BaseApplication.context!!, jsonObject.toString())
            startTimer(BaseApplication.context!!)
        }
    }

    /**
     * 上报App内事件
     */
    private fun sendRequestNew(context: Context,jsonArrayStr:String?,jsonObject: JSONObject,logInnerType: LogInnerType) {
        // Sends an array the caller prepared. On failure only this single event is saved, through
        // the string-set path.
        if (!TextUtils.isEmpty(jsonArrayStr)){
            val parms: MutableMap<String, String?> = HashMap()
            parms["json"] = jsonArrayStr
            parms["token"] =
                SPUtils.get(BaseApplication.context,"zfqluser_token","")
            // The success handler is empty; nothing is removed from any cache.
            mCompositeSubscription.add(reportInnerLog(parms).subscribe({
            },{
                saveInnerCrashLogNew(context,jsonObject.toString())
            }))
        }
    }


    /**
     * 上报广告事件
     */
    private fun upAdDataNew(context: Context,jsonArrayStr:String?,jsonObject:JSONObject) {
        // The ad counterpart of sendRequestNew: it posts the given array and, on failure, saves
        // only this one event as a string.
        if (!TextUtils.isEmpty(jsonArrayStr)){
            val parms: MutableMap<String, String?> = HashMap()
            parms["json"] = jsonArrayStr
            parms["token"] =
                SPUtils.get(BaseApplication.context,"zfqluser_token","")
            mCompositeSubscription.add(reportAdLog(parms).subscribe({
            },{
                saveAdCrashLogNew(context,jsonObject.toString())
            }))
        }
    }

    /**
     * 上报广告事件
     */
    private fun upAdData(context: Context) {
        // Combines the agreement check, the payload build and the head-trim of sendRequest for the
        // ad cache. A failed request is ignored because the cache was never cleared.
        val listData = SPUtils.get(context, "zfqllog_crash_ad", "")
        val showAgreement = SPUtils.get(context,"zfqlshowAgreement",true)
        if (!TextUtils.isEmpty(listData) && !showAgreement){
            val type: Type = object : TypeToken<List<String?>?>() {}.type
            val logList: List<String> =
                mGson.fromJson(listData, type)
            if (logList != null && logList.size > 0) {
                val parms: MutableMap<String, String?> = HashMap()

                val arrayLog = JSONArray()
                logList.forEach {
                    if (TextUtils.isEmpty(it)) return@forEach
                    arrayLog.add(JSON.parseObject(it))
                }
                val jsonStr = "" + arrayLog.toString()

                LgUtil.i(
                    "logdev",
                    "广告日志上报jsonStr---------------->$jsonStr"
                )
                if (!TextUtils.isEmpty(jsonStr)){
                    parms["json"] = jsonStr
                    parms["token"] = SPUtils.get(BaseApplication.context,"zfqluser_token","")
                    mCompositeSubscription.add(reportAdLog(parms).subscribe({
                        LgUtil.i("logdev",
                            "广告日志上报成功---------------->"
                        )

                        val crashsJson = SPUtils.get(context,"zfqllog_crash_ad","")
                        val type: Type = object : TypeToken<List<String?>?>() {}.type
                        val arrayList = mGson.fromJson<ArrayList<String>>(crashsJson, type)
                        if (arrayList != null){
                            // Trims as many entries as were sent; the key is removed rather than
                            // set to "" when the list ends up empty.
                            for (i in logList){
                                if (arrayList.size > 0){
                                    arrayList.removeAt(0)
                                }
                            }
                            if (arrayList.size > 0){
                                val array = mGson.toJson(arrayList)
                                SPUtils.put(context,"zfqllog_crash_ad",array)
                            }else{
                                SPUtils.remove(context,"zfqllog_crash_ad")
                            }

                        }

                    },{}))
                }

            }
        }
    }

    /**
     * App内事件上报体
     */
    private fun toInnerJson(
        logInnerType: LogInnerType,
        data:String?,
        videogroupid:String?,
        videotime:Int?,
        videopaytime:Int?,
    ):String{
        // A persisted counter that is bumped for every event built, whether or not it is ever
        // uploaded. Example: stored 41 gives this event seq 42 and stores 42.
        val seq = SPUtils.get(BaseApplication.context,"zfqlseq_num_inner",0) + 1
        SPUtils.put(BaseApplication.context,"zfqlseq_num_inner",seq)

        val json = JSONObject()
        json["type"] = logInnerType.type
        json["ocode"] = logInnerType.ocode
        json["otype"] = logInnerType.otype
        json["time"] = System.currentTimeMillis()
        json["seq"] = seq  //序列号
        // With no data, a first run (Constants.notFirst false) gets data {"first":1}; otherwise
        // the event has no data field.
        if (data == null || TextUtils.isEmpty(data)){
            if (!Constants.notFirst){
                val map: MutableMap<String, Any?> = HashMap()
                map["first"] = 1
                json["data"] = JsonUtil.parseMapToJson(map)
            }
        }else{
            // When data is not a JSON object (map is null), or on a later run, the original string
            // is kept. On a first run, first:1 is merged in. Example: {"interval":60} becomes
            // {"interval":60,"first":1}.
            val map = JsonUtil.parseJsonToMap<HashMap<String, Any?>>(data)
            if (map == null || Constants.notFirst ) {
                json["data"] = data
            } else{
                map["first"] = 1
                json["data"] = JsonUtil.parseMapToJson(map)
            }

        }
        // Only the video overload of reportInnerLog supplies these values; null values leave the
        // fields out.
        if (videogroupid != null){
            json["videogroupid"] = videogroupid
        }
        if (videotime != null){
            json["videotime"] = videotime
        }
        if (videopaytime != null){
            json["videopaytime"] = videopaytime
        }
        return json.toString()
    }

    /**
     * App内事件上报体
     */
    private fun toInnerJsonObject(
        logInnerType: LogInnerType,
        data:String?
    ): JSONObject {
        // Builds the same event as toInnerJson, without the video fields, and returns the object
        // so the *New callers can save and send it.
        val seq = SPUtils.get(BaseApplication.context,"zfqlseq_num_inner",0) + 1
        SPUtils.put(BaseApplication.context,"zfqlseq_num_inner",seq)

        val json = JSONObject()
        json["type"] = logInnerType.type
        json["ocode"] = logInnerType.ocode
        json["otype"] = logInnerType.otype
        json["time"] = System.currentTimeMillis()
        json["seq"] = seq  //序列号
        if (data == null || TextUtils.isEmpty(data)){
            if (!Constants.notFirst){
                val map: MutableMap<String, Any?> = HashMap()
                map["first"] = 1
                json["data"] = JsonUtil.parseMapToJson(map)
            }
        }else{
            val map = JsonUtil.parseJsonToMap<HashMap<String, Any?>>(data)
            if (map == null || Constants.notFirst ) {
                json["data"] = data
            } else{
                map["first"] = 1
                json["data"] = JsonUtil.parseMapToJson(map)
            }

        }
        return json
    }

    /**
     * 事件上报体
     */
    private fun toAdJson(
        logAdType: LogAdType,
        type: String?,
        adInfo: Any?,
        adError: String?,
        adType: String?,
        adId: String?,
        data: String?,
        taskId: String?,
        showEcpmInfo: Any?,
        showId: String?
    ):String{
        // Ad events use their own counter, "zfqlseq_num_ad", which is assigned at the end of this
        // method.
        val json = JSONObject()
        json["type"] = type
        json["adcode"] = logAdType.adcode
        json["adtype"] = logAdType.adtype
        json["time"] = System.currentTimeMillis()
        // Example: with adInfo and showEcpmInfo both null, the event gets ecpm 0, toponadformat =
        // adType and toponplacementid = adId; a non-null adInfo skips all three.
        if (adInfo == null){
            if (showEcpmInfo != null){
                json["showid"] = showId
                json["toponadformat"] = adType
                json["toponplacementid"] = adId
            }else{
                json["ecpm"] = 0
                json["toponadformat"] = adType
                json["toponplacementid"] = adId
            }

        }
        // Written only when present, so the field is absent rather than null.
        if (adError != null){
            json["aderror"] = adError
        }

        // userkey is added only once a uid is stored, so events from before login carry none.
        val uid = SPUtils.get(BaseApplication.context,"zfqluser_uid","")
        if (!TextUtils.isEmpty(uid)){
            json["userkey"] = uid
        }

        // Only null counts as no data here; an empty string goes on to the parse branch below.
        // With no data, a later run and no taskId, the event has no data field.
        if (data == null){
            if (!Constants.notFirst){
                val map: MutableMap<String, Any?> = HashMap()
                map["first"] = 1
                if (taskId != null){
                    map["taskId"] = taskId
                }
                json["data"] = JsonUtil.parseMapToJson(map)
            }else{
                if (taskId != null){
                    val map: MutableMap<String, Any?> = HashMap()
                    map["taskId"] = taskId
                    json["data"] = JsonUtil.parseMapToJson(map)
                }
            }

        }else{
            // On a later run with parsable data, taskId is merged in: {"a":1} with taskId "t9"
            // becomes {"a":1,"taskId":"t9"}. When data is not a JSON object, it is kept raw and
            // taskId is left out.
            val map = JsonUtil.parseJsonToMap<HashMap<String, Any?>>(data)
            if (map == null || Constants.notFirst ) {
                if (map!=null && taskId != null){
                    map["taskId"] = taskId
                    json["data"] = JsonUtil.parseMapToJson(map)
                }else{
                    json["data"] = data
                }

            } else{
                map["first"] = 1
                if (taskId != null){
                    map["taskId"] = taskId
                }
                json["data"] = JsonUtil.parseMapToJson(map)
            }
        }

        val seq = SPUtils.get(BaseApplication.context,"zfqlseq_num_ad",0) + 1
        SPUtils.put(BaseApplication.context,"zfqlseq_num_ad",seq)
        json["seq"] = seq  //序列号
        return json.toString()
    }

    /**
     * 事件上报体
     */
    private fun toAdJsonObject(
        logAdType: LogAdType,
        type: String?,
        adInfo: Any?,
        adError: String?,
        adType: String?,
        adId: String?,
        taskId: String?,
        showEcpmInfo: Any?,
        showId: String?
    ):JSONObject{
        // Mirrors toAdJson but has no data parameter, so the data field holds only the first-run
        // marker and taskId.
        val json = JSONObject()
        json["type"] = type
        json["adcode"] = logAdType.adcode
        json["adtype"] = logAdType.adtype
        json["time"] = System.currentTimeMillis()
        if (adInfo == null){
            if (showEcpmInfo != null){
                json["showid"] = showId
                json["toponadformat"] = adType
                json["toponplacementid"] = adId
            }else{
                // Unlike toAdJson, this branch does not write ecpm 0.
                json["toponadformat"] = adType
                json["toponplacementid"] = adId
            }
        }
        if (adError != null){
            json["aderror"] = adError
        }

        val uid = SPUtils.get(BaseApplication.context,"zfqluser_uid","")
        if (!TextUtils.isEmpty(uid)){
            json["userkey"] = uid
        }
        if (!Constants.notFirst){
            val map: MutableMap<String, Any?> = HashMap()
            map["first"] = 1
            if (taskId != null){
                map["taskId"] = taskId
            }
            json["data"] = JsonUtil.parseMapToJson(map)
        }else{
            if (taskId != null){
                val map: MutableMap<String, Any?> = HashMap()
                map["taskId"] = taskId
                json["data"] = JsonUtil.parseMapToJson(map)
            }
        }


        val seq = SPUtils.get(BaseApplication.context,"zfqlseq_num_ad",0) + 1
        SPUtils.put(BaseApplication.context,"zfqlseq_num_ad",seq)
        json["seq"] = seq  //序列号
        return json
    }


    fun upAlive(context: Context) {
        // Interval in seconds, 60 if none is stored.
        val time = SPUtils.get(context,"alive_time",60)
        // Example: with 60 s and the last send at 1,000,000 ms, a call at 1,059,999 ms is skipped
        // (59,999 < 60,000) and a call at 1,060,000 ms sends. The timestamp is updated before the
        // event is built.
        if (System.currentTimeMillis() - lastUpTime >= time * 1000) {
            lastUpTime = System.currentTimeMillis()
            val json = JSONObject()
            json["interval"] = time
            sendInnerEvent(
                LogInnerType.K_ALIVE,
                json.toString()
            )
        }
    }


    //上报日志
    fun reportInnerLog(
        map: MutableMap<String, String?>,
    ): Observable<BaseBean> {
        // Overloads the private reportInnerLog by parameter type. Callers here subscribe to the
        // result and register the subscription in mCompositeSubscription.
        return ApiModel.instance.innerLog(map).compose(ScheTransFormer<BaseBean?>())
    }

    //上报日志
    fun reportAdLog(
        map: MutableMap<String, String?>,
    ): Observable<BaseBean> {
        // The ad endpoint counterpart, used by upAdCrashData, upAdData and upAdDataNew.
        return ApiModel.instance.adLog(map).compose(ScheTransFormer<BaseBean?>())
    }
}
