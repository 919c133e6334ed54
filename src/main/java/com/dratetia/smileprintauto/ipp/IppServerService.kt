/*
 * Runs a foreground service that exposes the device as one or more IPP printers on port 8631 and
 * prints received jobs on the connected local printer. On start it builds one default pipeline
 * plus one per enabled style from shared preferences. Each pipeline has its own job manager,
 * protocol handler, bridge and delayed queue. Their paths are registered with a single HTTP server
 * and announced through discovery. A received job is saved to a file store, marked completed and
 * queued, then reloaded and passed to executePrintOnPrinter, which either sends the data through a
 * remote API first or prints it directly; startServer creates everything together and stopServer
 * tears it down together.
 */
package com.dratetia.smileprintauto.ipp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dratetia.smileprintauto.AdminActivity
import com.dratetia.smileprintauto.R
import com.dratetia.smileprintauto.ipp.api.IppStyleApiClient
import com.dratetia.smileprintauto.printer.UnifiedPrinterManagerSingleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.io.File
import java.net.URL

/**
 * IPP 서버 포그라운드 서비스
 *
 * 인쇄 플로우: IPP → PrintJobQueue(2초 지연) → IppPrintBridge → API/로컬 인쇄
 * 기본 파이프라인 1개와 ipp_enabled_styles의 스타일별 파이프라인을 함께 등록합니다.
 */
class IppServerService : Service() {

    companion object {
        private const val TAG = "IppServerService"
        private const val CHANNEL_NAME = "IPP 서버"
        /**
         * Delay in milliseconds handed to every pipeline's queue before a queued job is printed.
         */
        private const val JOB_DELAY_MS = 2000L

        /**
         * From Android O the service must be started as a foreground service, and onStartCommand
         * calls startForeground immediately to meet that requirement.
         */
        fun start(context: Context) {
            val intent = Intent(context, IppServerService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Stopping leads to onDestroy, which tears down every pipeline and the server through
         * stopServer.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, IppServerService::class.java))
        }
    }

    /**
     * Non-null only after the server has bound its port; onStartCommand uses it as the
     * already-running flag.
     */
    private var httpServer: IppHttpServer? = null
    private var printerDiscovery: IppPrinterDiscovery? = null

    /** 스타일별 프린터 파이프라인 */
    private val pipelines = mutableListOf<PrinterPipeline>()

    /** 인쇄 완료 횟수 카운터 (알림 업데이트용) */
    private var completedJobCount = 0

    /** IPP 문서 데이터 파일 임시 저장소 */
    private var fileStore: PrintJobFileStore? = null

    /**
     * IO dispatcher with a SupervisorJob, so a failure in one queued print coroutine does not
     * cancel the others; every PrintJobQueue receives this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * ipp_enabled_styles에서 저장된 스타일 목록 로드
     * @return List<Pair<styleId, styleName>>
     */
    private fun loadEnabledStyles(): List<Pair<String, String>> {
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
        val jsonStr = prefs.getString("ipp_enabled_styles", "") ?: ""
        // An unset or empty preference means only the default pipeline will be created.
        if (jsonStr.isEmpty()) return emptyList()
        // Expects a JSON array of objects with id and name, e.g. [{"id":"a","name":"A"}] gives
        // [(a, A)]; one malformed entry or missing key throws, and the whole list becomes empty
        // rather than partial.
        return try {
            val array = JSONArray(jsonStr)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                Pair(obj.getString("id"), obj.getString("name"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "ipp_enabled_styles 파싱 실패", e)
            emptyList()
        }
    }

    // --- 서비스 라이프사이클 ---

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * Runs on every start request, including a sticky restart with a null intent, and
     * startForeground runs first each time even when the server is already up. Id 2001 is the id
     * updateNotification also posts to, so later status texts replace this notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = createNotification("IPP 서버 시작 중...")
        // From Q the foreground service type is declared explicitly as connected device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                IppConstants.NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        } else {
            startForeground(IppConstants.NOTIFICATION_ID, notification)
        }

        // Repeated start requests must not build a second set of pipelines or try to bind the port
        // again.
        if (httpServer != null) {
            Log.d(TAG, "IPP 서버 이미 실행 중, 재시작 건너뜀")
            return START_STICKY
        }

        startServer()
        return START_STICKY
    }

    /**
     * Releases queues, discovery, server and stored job files before the service goes away.
     */
    override fun onDestroy() {
        stopServer()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // --- 서버 시작/중지 ---

    private fun startServer() {
        // Any exception here calls stopSelf, which runs onDestroy and stopServer to undo whatever
        // was already created.
        try {
            IppPrintEventLog.init(applicationContext)
            // Job documents are kept under the cache directory only between reception and
            // printing, and stopServer clears them.
            fileStore = PrintJobFileStore(File(cacheDir, "ipp_jobs"))

            // The Wi-Fi address is computed once and reused by every handler and notification
            // text.
            val ip = getWifiIpAddress()

            // SharedPreferences에서 스타일 + 미디어 설정 로드
            val enabledStyles = loadEnabledStyles()
            val mediaConfig = loadMediaConfig()
            Log.d(TAG, "로드된 스타일: ${enabledStyles.size}개 → ${enabledStyles.map { "${it.first}:${it.second}" }}")
            Log.d(TAG, "미디어 설정: default=${mediaConfig.mediaDefault}, supported=${mediaConfig.mediaSupported}")

            // Job id 0 marks server-level events in the event log.
            IppPrintEventLog.addEvent(
                0,
                PrintEventType.JOB_RECEIVED,
                "서버 시작 — 스타일 ${enabledStyles.size}개: " +
                    enabledStyles.joinToString { it.second }.ifEmpty { "없음" }
            )

            // 파이프라인 생성 (기본 1개 + 스타일별 N개)
            val allConfigs = mutableListOf<Pair<String?, String?>>()  // (styleId, styleName)
            // The default pipeline is always added first, so it is the first path in the map and
            // the first printer registered, even when no styles are enabled.
            allConfigs.add(null to null)  // 기본 (원본 인쇄)
            for ((styleId, styleName) in enabledStyles) {
                allConfigs.add(styleId to styleName)
            }

            for ((styleId, styleName) in allConfigs) {
                pipelines.add(createPipeline(ip, styleId, styleName, mediaConfig))
            }

            // HTTP 서버에 모든 파이프라인 등록
            val pipelineMap = linkedMapOf<String, IppProtocolHandler>()
            for (p in pipelines) {
                pipelineMap[p.ippPath] = p.protocolHandler
            }

            val server = IppHttpServer(IppConstants.SERVER_PORT, pipelineMap)

            // If the port cannot be bound, the pipelines are dropped and httpServer stays null, so
            // a later start request repeats the whole setup; the event log and file store stay
            // initialised.
            if (!server.start()) {
                Log.w(TAG, "포트 8631 사용 중, 이미 실행 중일 수 있음")
                updateNotification("서버 포트 8631 사용 중")
                pipelines.clear()
                return
            }
            httpServer = server

            // Discovery advertises the pipelines only after the server is listening, using each
            // one's display name, path and uuid.
            val infos = pipelines.map {
                IppPrinterDiscovery.PrinterInfo(it.displayName, it.ippPath, it.uuid)
            }
            printerDiscovery = IppPrinterDiscovery(this).apply {
                registerAll(infos)
            }

            updateNotification("포트 8631에서 대기 중\nIP: $ip | 프린터 ${pipelines.size}개")
            Log.d(TAG, "IPP 서버 시작 완료: $ip:8631, 프린터 ${pipelines.size}개")
        } catch (e: Exception) {
            Log.e(TAG, "IPP 서버 시작 실패", e)
            updateNotification("서버 시작 실패: ${e.message}")
            stopSelf()
        }
    }

    /**
     * SharedPreferences에서 미디어 설정 로드
     */
    private fun loadMediaConfig(): IppMediaConfig {
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
        val printerType = prefs.getString("printer_type", "WOOSIM") ?: "WOOSIM"
        val paperWidthMm = prefs.getInt("paper_width_mm", 113)

        // The checks run in order, so the first matching substring decides. The paper width is
        // consulted only when the type matches none of them: 80 selects the 80 mm config, and any
        // other value, including the default 113, selects the last one.
        return when {
            printerType.contains("BIXOLON", ignoreCase = true) -> IppMediaConfig.bixolon()
            printerType.contains("SYSTEM", ignoreCase = true) ||
            printerType.contains("PRINT", ignoreCase = true) -> IppMediaConfig.system()
            paperWidthMm == 80 -> IppMediaConfig.woosim80()
            else -> IppMediaConfig.woosim113()
        }
    }

    /**
     * 단일 프린터 파이프라인 생성
     */
    private fun createPipeline(
        ip: String,
        styleId: String?,
        styleName: String?,
        mediaConfig: IppMediaConfig
    ): PrinterPipeline {
        // Each pipeline gets its own job manager, shared by its handler, bridge and queue, so a
        // job id is resolved within that pipeline's manager.
        val jobManager = IppJobManager()
        // The default printer also offers each enabled style as a style:{id}:{name} media value,
        // which executePrintOnPrinter parses.
        val styleMedia = if (styleId == null) loadEnabledStyles().map { "style:${it.first}:${it.second}" } else emptyList()
        val handler = IppProtocolHandler(jobManager, ip, styleId, styleName, mediaConfig, styleMedia)
        // The print callback captures this pipeline's styleId, so style pipelines always print
        // with their fixed style, while the default pipeline passes null and lets the media string
        // decide.
        val bridge = IppPrintBridge(jobManager) { jobId, data, format, copies, media ->
            executePrintOnPrinter(jobId, data, format, copies, media, styleId)
        }
        // Runs on serviceScope after JOB_DELAY_MS. The document is read back from the file store
        // into the job manager before printing, and the file is deleted whether the print
        // succeeded or not.
        val queue = PrintJobQueue(serviceScope, JOB_DELAY_MS) { jobId ->
            val fileData = fileStore?.load(jobId)
            if (fileData != null) jobManager.setDocumentData(jobId, fileData)
            val result = bridge.executePrint(jobId)
            fileStore?.delete(jobId)
            if (result.success) {
                // completedJobCount is shared by all pipelines, so the notification shows the
                // total across every printer.
                val count = synchronized(this@IppServerService) { ++completedJobCount }
                updateNotification("포트 8631 | IP: $ip\n완료: ${count}건")
            } else {
                Log.e(TAG, "인쇄 실패: jobId=$jobId, ${result.message}")
            }
        }

        // 문서 데이터를 파일로 저장하고 작업 상태를 완료로 표시한 뒤 큐에 추가
        handler.onPrintJobReady = { jobId ->
            val job = jobManager.getJob(jobId)
            // A job without document data is still marked completed and queued, and the queue's
            // file lookup then finds nothing for it.
            val data = job?.documentData
            if (data != null) {
                fileStore?.save(jobId, data)
                IppPrintEventLog.addEvent(jobId, PrintEventType.JOB_RECEIVED,
                    "파일 저장 완료 (${data.size}bytes)")
            }
            // The job is marked completed, IPP job-state 9, as soon as its data is stored and
            // before the delayed print runs, so the IPP client sees completion regardless of the
            // later print result.
            jobManager.updateJobState(jobId, IppConstants.JOB_STATE_COMPLETED)
            IppPrintEventLog.addEvent(jobId, PrintEventType.JOB_RECEIVED,
                "인쇄 작업 수신 완료 (${IppConstants.printerName(styleName)})")
            // Enqueued last, after the file is written, so the queue's load finds the saved data.
            queue.enqueue(jobId)
        }

        return PrinterPipeline(styleId, styleName, jobManager, handler, bridge, queue)
    }

    /**
     * 프린터에서 인쇄 실행 (API 경로, 로컬 경로 분리)
     *
     * 플로우:
     * 1. API 사용 조건 확인 (API 키 있음 + styleId 있음)
     * 2. API 사용 시:
     *    a. 원본 IPP 데이터를 스타일 API로 변환 요청
     *    b. 변환된 이미지 URL 다운로드
     *    c. 변환된 이미지 데이터로 로컬 인쇄
     * 3. API 키만 있으면 원본 인쇄 API 사용, API 키가 없으면 원본 데이터 로컬 인쇄
     */
    private fun executePrintOnPrinter(
        jobId: Int,
        data: ByteArray,
        format: String,
        copies: Int,
        media: String?,
        pipelineStyleId: String? = null
    ): IppPrintBridge.PrintResult {
        // Any exception in API calls, conversion or printing becomes a failed PrintResult plus a
        // log entry, so the queue callback never receives a throw from here.
        return try {
            val printerManager = UnifiedPrinterManagerSingleton.getInstance(applicationContext)
            // Checked before any API call, so no remote request is made when the local printer is
            // not connected.
            if (!printerManager.isConnected()) {
                IppPrintEventLog.addEvent(jobId, PrintEventType.FAILED, "프린터 연결 안 됨")
                return IppPrintBridge.PrintResult(false, "프린터 연결 안 됨")
            }

            val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
            val apiKey = prefs.getString("ipp_api_key", "") ?: ""

            // 파이프라인 스타일이 없으면 media 문자열에서 스타일 파싱
            val styleId = pipelineStyleId ?: parseStyleIdFromMedia(media)
            // pipelineStyleId wins when set, and only the default pipeline falls back to parsing
            // the media string. A style id that is literally original is treated as no style,
            // which means printing the data unchanged.
            val effectiveStyleId = if (styleId == "original") null else styleId

            IppPrintEventLog.addEvent(jobId, PrintEventType.STYLE_PARSING,
                "pipelineStyleId=$pipelineStyleId, media=$media → styleId=${effectiveStyleId ?: "없음(원본)"}")

            // --- 1. 인쇄 데이터 준비 ---
            val printData: ByteArray
            val printDataSource: String  // 로그 소스 구분용

            // With an API key and a style, the style API is used and a failure ends the job. With
            // an API key alone, the original API is used and falls back to the raw data on
            // failure. With no key, the raw data is printed.
            if (apiKey.isNotEmpty() && effectiveStyleId != null) {
                // 경로 A: 스타일 API 변환 → 변환된 이미지로 로컬 인쇄
                printDataSource = "style-api"
                IppPrintEventLog.addEvent(jobId, PrintEventType.API_CALLING,
                    "스타일 API 호출 (styleId=$effectiveStyleId, copies=$copies)")
                val styledData = fetchStyledImage(jobId, apiKey, data, effectiveStyleId, copies)
                if (styledData == null) {
                    // A failed style conversion ends the job instead of printing the unstyled
                    // original.
                    return IppPrintBridge.PrintResult(false, "스타일 변환 실패")
                }
                printData = styledData
            } else if (apiKey.isNotEmpty()) {
                // 경로 B: 원본 인쇄 API → 변환된 이미지로 로컬 인쇄
                IppPrintEventLog.addEvent(jobId, PrintEventType.API_CALLING, "원본 인쇄 API 호출")
                val originalData = fetchOriginalPrint(jobId, apiKey, data, copies)
                if (originalData != null) {
                    printData = originalData
                    printDataSource = "original-api"
                } else {
                    // API 실패 시 원본 데이터 폴백
                    printData = data
                    printDataSource = "fallback-raw"
                }
            } else {
                // 경로 C: API 없음 → 원본 데이터 직접 인쇄
                printDataSource = "raw"
                printData = data
            }

            // --- 2. 문서 변환 (bitmap 생성) ---
            // API 경로(style-api/original-api)는 이미지로 반환 → image/jpeg 명시
            val effectiveFormat = when (printDataSource) {
                "style-api", "original-api" -> "image/jpeg"
                else -> format
            }
            // Only the first 8 bytes are dumped in hex, which is enough to see in the event log
            // what kind of data arrived.
            val dataHeader = printData.take(8).joinToString(" ") { "%02x".format(it) }
            IppPrintEventLog.addEvent(jobId, PrintEventType.CONVERTING, "변환 시작 src=$printDataSource ${printData.size}bytes fmt=$effectiveFormat (원본=$format) hex=[$dataHeader]")
            val docProcessor = DocumentProcessor(applicationContext)
            // An empty bitmap list counts as a conversion failure in the checks below.
            var bitmaps = docProcessor.processDocument(printData, effectiveFormat)

            // API 경로에서 변환 실패 시 원본 데이터로 재시도
            if (bitmaps.isEmpty() && printDataSource.endsWith("-api")) {
                // Only style-api and original-api results get this retry. The raw and fallback-raw
                // paths already converted the original bytes, so a retry there would repeat the
                // same input.
                val rawHeader = data.take(16).joinToString(" ") { "%02x".format(it) }
                IppPrintEventLog.addEvent(jobId, PrintEventType.CONVERTING, "API 응답 디코딩 실패, 원본 데이터(${data.size}bytes)로 폴백 fmt=$format hex=[$rawHeader]")
                // 디버그: 원본 데이터를 파일로 저장
                try {
                    // The raw input overwrites the same debug file on every retry, and write
                    // errors are swallowed so they cannot fail the print.
                    val dbgFile = File(getExternalFilesDir(null), "debug_raw_input.bin")
                    dbgFile.writeBytes(data)
                } catch (_: Exception) {}
                bitmaps = docProcessor.processDocument(data, format)
            }

            if (bitmaps.isEmpty()) {
                IppPrintEventLog.addEvent(jobId, PrintEventType.FAILED, "문서 변환 실패 (폴백 포함)")
                return IppPrintBridge.PrintResult(false, "문서 변환 실패")
            }

            // --- 3. bitmap을 프린터로 전송 ---
            IppPrintEventLog.addEvent(jobId, PrintEventType.PRINTING, "인쇄 시작 (${bitmaps.size}페이지)")
            // runBlocking holds the queue's worker thread while printMutex serialises printing
            // across all pipelines. Leaving early with return@runBlocking also releases the lock.
            return runBlocking {
                UnifiedPrinterManagerSingleton.printMutex.withLock {
                    // API 결과를 인쇄하면 로컬에서는 1부만 인쇄
                    val printCopies = if (apiKey.isNotEmpty() && printDataSource != "fallback-raw") 1 else copies
                    // Pages print in order, and the first failing page stops the rest and returns
                    // that page's message.
                    for (bitmap in bitmaps) {
                        // Whenever an API key is set and the API data is used, each page is printed
                        // once locally, whatever copies says. Otherwise each page is printed copies
                        // times.
                        val result = printerManager.print(bitmap, printCopies)
                        if (!result.success) {
                            IppPrintEventLog.addEvent(jobId, PrintEventType.FAILED, result.message)
                            return@runBlocking IppPrintBridge.PrintResult(false, result.message)
                        }
                    }
                    IppPrintEventLog.addEvent(jobId, PrintEventType.COMPLETED, "인쇄 완료 (${bitmaps.size}페이지)")
                    IppPrintBridge.PrintResult(true, "인쇄 완료 (${bitmaps.size}페이지)")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "인쇄 실행 실패", e)
            IppPrintEventLog.addEvent(jobId, PrintEventType.FAILED, "인쇄 오류: ${e.message}")
            IppPrintBridge.PrintResult(false, "인쇄 오류: ${e.message}")
        }
    }

    // --- API 스타일 변환 ---

    /**
     * media 문자열에서 스타일 ID 파싱
     * null, "original" → null (원본 인쇄)
     * "style:{id}:{name}" → id 반환
     */
    private fun parseStyleIdFromMedia(media: String?): String? {
        // Split with limit 3 keeps colons inside the name in the third part, e.g.
        // style:abc:My:Name gives [style, abc, My:Name] and returns abc. Any string not starting
        // with style: yields null.
        if (media == null || media == "original") return null
        if (!media.startsWith("style:")) return null
        val parts = media.split(":", limit = 3)
        return if (parts.size >= 2) parts[1] else null
    }

    /**
     * 스타일 API로 이미지 변환 (생성 + 폴링 + 다운로드)
     *
     * @return 변환된 이미지 바이트 (실패 시 null)
     */
    private fun fetchStyledImage(
        jobId: Int,
        apiKey: String,
        imageData: ByteArray,
        styleId: String,
        copies: Int
    ): ByteArray? {
        // Every failure, whether an API error, a missing image_url, a download error or an
        // exception, ends in null, which the caller turns into a failed job.
        return try {
            // A fresh client is created per call, and the polling callback logs each attempt with
            // its counter and limit.
            val apiClient = IppStyleApiClient(applicationContext)

            // 1. 스타일 생성 요청 + 폴링
            val result = apiClient.requestStyleGenerateWithPolling(
                apiKey, imageData, styleId, copies
            ) { attempt, maxRetries ->
                IppPrintEventLog.addEvent(jobId, PrintEventType.API_POLLING, "AI 생성 대기 중 ($attempt/$maxRetries)")
            }

            if (result.isFailure) {
                val msg = result.exceptionOrNull()?.message ?: "알 수 없는 오류"
                Log.e(TAG, "스타일 생성 실패: $msg")
                IppPrintEventLog.addEvent(jobId, PrintEventType.FAILED, "스타일 API 실패: $msg")
                return null
            }

            IppPrintEventLog.addEvent(jobId, PrintEventType.API_COMPLETED, "스타일 생성 완료")

            // Reached only after the failure branch has returned, so getOrNull yields the success
            // value here.
            val styleResponse = result.getOrNull()!!
            val imageUrl = styleResponse.image_url
            if (imageUrl == null) {
                Log.e(TAG, "스타일 변환 응답에 image_url 없음")
                IppPrintEventLog.addEvent(jobId, PrintEventType.FAILED, "응답에 image_url 없음")
                return null
            }

            // 2. 이미지 다운로드
            IppPrintEventLog.addEvent(jobId, PrintEventType.DOWNLOADING, "이미지 다운로드: $imageUrl")
            // The downloaded bytes, or null from a failed download, become this method's result.
            downloadImage(imageUrl)
        } catch (e: Exception) {
            Log.e(TAG, "스타일 이미지 처리 실패", e)
            IppPrintEventLog.addEvent(jobId, PrintEventType.FAILED, "스타일 처리 실패: ${e.message}")
            null
        }
    }

    /**
     * 원본 인쇄 API 호출 (스타일 변환 없이 합성/인쇄 요청)
     *
     * @return API가 반환한 이미지 바이트 (실패 시 null → 호출자가 원본 폴백)
     */
    private fun fetchOriginalPrint(
        jobId: Int,
        apiKey: String,
        imageData: ByteArray,
        copies: Int
    ): ByteArray? {
        // Failures are logged as API_COMPLETED rather than FAILED because the caller falls back to
        // the raw data and the job continues.
        return try {
            val apiClient = IppStyleApiClient(applicationContext)
            val result = apiClient.requestOriginalPrint(apiKey, imageData, copies)

            if (result.isFailure) {
                Log.w(TAG, "원본 API 인쇄 실패, 로컬 인쇄로 전환: ${result.exceptionOrNull()?.message}")
                IppPrintEventLog.addEvent(jobId, PrintEventType.API_COMPLETED, "원본 API 실패, 로컬 전환: ${result.exceptionOrNull()?.message}")
                return null
            }

            IppPrintEventLog.addEvent(jobId, PrintEventType.API_COMPLETED, "원본 API 완료")

            val response = result.getOrNull()!!
            // A response without image_url returns null without a log entry, which also leads the
            // caller to the raw fallback.
            val imageUrl = response.image_url ?: return null

            IppPrintEventLog.addEvent(jobId, PrintEventType.DOWNLOADING, "이미지 다운로드")
            downloadImage(imageUrl)
        } catch (e: Exception) {
            Log.w(TAG, "원본 API 인쇄 실패, 로컬 인쇄로 전환", e)
            IppPrintEventLog.addEvent(jobId, PrintEventType.API_COMPLETED, "원본 API 예외, 로컬 전환: ${e.message}")
            null
        }
    }

    /**
     * URL에서 이미지 다운로드
     *
     * @return 이미지 바이트 (실패 시 null)
     */
    private fun downloadImage(url: String): ByteArray? {
        // Reads the whole response into memory. The debug copy is overwritten on each download,
        // and its write errors are swallowed so they never turn a good download into null.
        return try {
            Log.d(TAG, "이미지 다운로드 시작: $url")
            val data = URL(url).openStream().use { it.readBytes() }
            val header = data.take(16).joinToString(" ") { "%02x".format(it) }
            Log.d(TAG, "다운로드 완료: ${data.size}bytes hex=[$header]")
            // 디버그: 다운로드 데이터를 파일로 저장
            try {
                val dbgFile = File(getExternalFilesDir(null), "debug_download.bin")
                dbgFile.writeBytes(data)
                Log.d(TAG, "디버그 파일 저장: ${dbgFile.absolutePath}")
            } catch (_: Exception) {}
            data
        } catch (e: Exception) {
            Log.e(TAG, "이미지 다운로드 실패: $url", e)
            null
        }
    }

    /**
     * Queues are shut down first so no delayed job starts while discovery, server and files are
     * removed; clearing the file store last deletes documents of jobs that never printed. Every
     * field is nulled and the list emptied, so a repeated call only logs.
     */
    private fun stopServer() {
        for (p in pipelines) {
            p.printJobQueue.shutdown()
        }
        pipelines.clear()
        printerDiscovery?.unregister()
        printerDiscovery = null
        httpServer?.stop()
        httpServer = null
        fileStore?.clearAll()
        fileStore = null
        Log.d(TAG, "IPP 서버 중지 완료")
    }

    // --- 유틸리티 ---

    private fun getWifiIpAddress(): String {
        // WifiInfo packs the address with the first dotted field in the lowest byte, so the shifts
        // read bytes from low to high to build the string in order.
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val wifiInfo = wifiManager.connectionInfo
        val ip = wifiInfo.ipAddress
        return String.format(
            "%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff
        )
    }

    /**
     * Must exist on O and later before any notification is posted on ipp_server_channel. Low
     * importance keeps the status notification silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                IppConstants.NOTIFICATION_CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "IPP 서버 실행 상태 표시"
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(text: String): Notification {
        val intent = Intent(this, AdminActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12, and tapping the
        // notification opens AdminActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, IppConstants.NOTIFICATION_CHANNEL_ID)
            .setContentTitle("SmilePrint IPP 서버")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Posting under id 2001 replaces the foreground notification's text rather than adding a
     * second notification.
     */
    private fun updateNotification(text: String) {
        val notification = createNotification(text)
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(IppConstants.NOTIFICATION_ID, notification)
    }
}
