/*
 * Runs an embedded Ktor CIO HTTP server that accepts binary IPP requests and hands each one to the
 * IppProtocolHandler registered for its path. start first probes the port by binding a short-lived
 * socket, then builds an engine whose module installs two logging plugins and the routes; stop
 * shuts the engine down and clears the reference. Each IPP POST body is read whole and split at
 * the end-of-attributes tag: the attribute part is parsed by jipp and the trailing bytes are
 * passed on as document data. The handler's response packet is serialized back as application/ipp,
 * and any exception becomes an internal-error IPP response. POSTs to unregistered paths go to the
 * first handler in the map.
 */
package com.dratetia.smileprintauto.ipp

import android.util.Log
import com.hp.jipp.encoding.AttributeGroup
import com.hp.jipp.encoding.IppInputStream
import com.hp.jipp.encoding.IppOutputStream
import com.hp.jipp.encoding.IppPacket
import com.hp.jipp.encoding.Tag
import com.hp.jipp.model.Status
import com.hp.jipp.model.Types
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveNullable
import io.ktor.server.request.uri
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.reflect.typeOf

/**
 * Ktor 기반 IPP HTTP 서버
 *
 * 다중 프린터 지원 (경로별 핸들러)
 */
class IppHttpServer(
    private val port: Int = IppConstants.SERVER_PORT,
    private val handlers: Map<String, IppProtocolHandler>
) {
    /**
     * Holds the running engine between start and stop; it is null before start, after stop, and
     * when start returned false.
     */
    private var server: ApplicationEngine? = null

    /**
     * 서버 시작 (백그라운드)
     * @return 성공 여부 (포트 충돌 시 false)
     */
    fun start(): Boolean {
        // When the probe bind fails, start returns false without creating an engine, so server
        // stays null.
        if (!isPortAvailable(port)) {
            Log.w(TAG, "포트 $port 이미 사용 중, 서버 시작 건너뜀")
            return false
        }

        // The parent coroutine context carries an exception handler, so uncaught coroutine
        // failures in the engine are logged here.
        val env = applicationEngineEnvironment {
            // CIO 코루틴 예외 처리
            parentCoroutineContext = CoroutineExceptionHandler { _, throwable ->
                Log.e(TAG, "서버 코루틴 예외: ${throwable.message}")
            }
            connector {
                host = "0.0.0.0"
                port = this@IppHttpServer.port
            }
            module {
                configureRouting(handlers)
            }
        }
        // With wait = false the call returns as soon as the engine has started, and the engine
        // serves requests on its own threads.
        server = embeddedServer(CIO, environment = env).start(wait = false)
        Log.d(TAG, "IPP 서버 시작: 포트 $port, 핸들러 ${handlers.size}개")
        return true
    }

    /**
     * 서버 중지
     */
    fun stop() {
        // Gives in-flight requests 1000 ms to finish and forces shutdown after 2000 ms; the safe
        // call makes stop a no-op when nothing is running.
        server?.stop(gracePeriodMillis = 1000, timeoutMillis = 2000)
        server = null
        Log.d(TAG, "IPP 서버 중지")
    }

    /**
     * 포트 가용성 확인
     */
    private fun isPortAvailable(port: Int): Boolean {
        return try {
            // use closes the probe socket right after binding, which frees the port again for the
            // engine.
            ServerSocket().use { socket ->
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(port))
                true
            }
        } catch (e: Exception) {
            // Any bind failure counts as unavailable, whether the port is in use or the bind is
            // refused for another reason.
            false
        }
    }

    companion object {
        private const val TAG = "IppHttpServer"
        /**
         * Every IPP response, including the error response, is sent with this application/ipp
         * type.
         */
        private val IPP_CONTENT_TYPE = ContentType("application", "ipp")

        /**
         * 라우팅 설정
         */
        fun Application.configureRouting(handlers: Map<String, IppProtocolHandler>) {
            // 첫 번째 핸들러를 기본 핸들러로 사용 (비표준 경로용)
            val defaultHandler = handlers.values.first()

            // Expect: 100-continue 요청 로깅
            install(createApplicationPlugin("ExpectContinueHandler") {
                // onCall runs for each call before routing. It only logs and does not answer or
                // change the call.
                onCall { call ->
                    val expect = call.request.headers[HttpHeaders.Expect]
                    // equals is called on a nullable String, so a missing Expect header yields
                    // false instead of throwing.
                    if (expect.equals("100-continue", ignoreCase = true)) {
                        Log.d(TAG, "Expect: 100-continue 요청 수신, 계속 진행 허용")
                    }
                }
            })

            // 요청 로깅
            install(createApplicationPlugin("RequestLogger") {
                onCall { call ->
                    val method = call.request.httpMethod.value
                    val uri = call.request.uri
                    val contentType = call.request.contentType()
                    val remoteHost = call.request.local.remoteAddress
                    Log.d(TAG, "요청 수신: $method $uri Content-Type=$contentType from=$remoteHost")
                }
            })

            // The "{...}" tailcard routes below match any path that none of the more specific
            // routes matched.
            routing {
                // 루트 페이지 (등록된 프린터 목록)
                get("/") {
                    // Handler keys "/a" and "/b" render as "<code>/a</code><br><code>/b</code>".
                    val printerList = handlers.entries.joinToString("<br>") { (path, _) -> "<code>$path</code>" }
                    call.respondText(
                        """
                        <html><body style="font-family:sans-serif;text-align:center;padding:40px">
                        <h2>SmilePrint IPP Server</h2>
                        <p>Port 8631</p>
                        <p>등록된 프린터:<br>$printerList</p>
                        </body></html>
                        """.trimIndent(),
                        ContentType.Text.Html
                    )
                }

                // 등록된 모든 IPP 경로 처리
                handlers.forEach { (path, handler) ->
                    // GET 요청 (브라우저 접속용)
                    get(path) {
                        Log.d(TAG, "GET 요청 수신: ${call.request.uri}")
                        call.respondText(
                            """
                            <html><body style="font-family:sans-serif;text-align:center;padding:40px">
                            <h2>SmilePrint IPP Printer</h2>
                            <p>이 주소는 IPP 프린터 서버입니다.</p>
                            <p>프린터를 추가하려면 기기의 <b>설정 → 프린터</b>에서<br>
                            <code>ipp://${call.request.local.serverHost}:8631${path}</code><br>
                            을 추가하세요.</p>
                            </body></html>
                            """.trimIndent(),
                            ContentType.Text.Html
                        )
                    }
                    // POST 요청 (IPP 프로토콜)
                    post(path) {
                        // A POST to a registered path always uses that path's own handler.
                        handleIppRequest(call, handler)
                    }
                }

                // 비표준 경로 POST (fallback)
                post("{...}") {
                    Log.d(TAG, "비표준 경로 IPP 요청: ${call.request.uri}")
                    // defaultHandler is the first value of handlers in iteration order. Because
                    // first() throws on an empty map, configureRouting needs at least one handler.
                    handleIppRequest(call, defaultHandler)
                }

                // 그 외 GET 기본 페이지
                get("{...}") {
                    Log.d(TAG, "GET 요청 리디렉트: ${call.request.uri}")
                    call.respondText(
                        "SmilePrint IPP Server - Use POST for printing",
                        ContentType.Text.Plain
                    )
                }
            }
        }

        /**
         * IPP 요청 처리 (jipp 바이너리 직렬화 방식)
         */
        private suspend fun handleIppRequest(
            call: ApplicationCall,
            handler: IppProtocolHandler
        ) {
            val uri = call.request.uri
            val remoteHost = call.request.local.remoteAddress

            try {
                // A null body is turned into an exception so that the catch below still answers
                // with an IPP error packet.
                val bodyChannel = call.receiveNullable<ByteReadChannel>()
                    ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
                // The whole body, including any document data, is read into memory before parsing.
                val allBytes = bodyChannel.toInputStream().readBytes()

                // IPP 속성 영역 경계 찾기: 0x03(end-of-attributes) 마커
                val attrEnd = findEndOfAttributes(allBytes)

                // jipp IppInputStream으로 표준 바이너리 IPP 수신 (attrs만 파싱하여 불필요한 document-data 파싱 방지)
                val attrBytes = if (attrEnd > 0) allBytes.copyOfRange(0, attrEnd) else allBytes
                // Only the attribute bytes reach jipp. When attrEnd is -1, the entire body is
                // parsed instead.
                val requestPacket = IppInputStream(ByteArrayInputStream(attrBytes)).readPacket()

                // document-data 추출 (바이너리, 인코딩 변환 없음)
                val documentData = if (attrEnd > 0 && attrEnd < allBytes.size) {
                    allBytes.copyOfRange(attrEnd, allBytes.size)
                } else null

                // The name is used only for logging. An unlisted code is shown in hex, so 60
                // becomes "0x3c".
                val operationName = when (requestPacket.code) {
                    0x0002 -> "Print-Job"
                    0x0004 -> "Validate-Job"
                    0x0005 -> "Create-Job"
                    0x0006 -> "Send-Document"
                    0x0008 -> "Cancel-Job"
                    0x0009 -> "Get-Job-Attributes"
                    0x000A -> "Get-Jobs"
                    0x000B -> "Get-Printer-Attributes"
                    else -> "0x${requestPacket.code.toString(16)}"
                }
                IppPrintEventLog.logRequest("POST[$operationName]", uri, remoteHost, allBytes.size)
                if (documentData != null) {
                    IppPrintEventLog.logRequest("  docData", uri, remoteHost, documentData.size)
                }

                val responsePacket = handler.handleRequest(requestPacket, documentData)

                // jipp IppOutputStream으로 표준 바이너리 IPP 응답 전송
                val baos = ByteArrayOutputStream()
                // The response is serialized into memory first, so its size can be logged before
                // it is sent.
                IppOutputStream(baos).write(responsePacket)
                val responseBytes = baos.toByteArray()
                IppPrintEventLog.logResponse(uri, responsePacket.code, responseBytes.size)
                call.respondBytes(responseBytes, IPP_CONTENT_TYPE)
            } catch (e: Exception) {
                IppPrintEventLog.logError("IppHttpServer", "IPP 요청 처리 실패: $uri from=$remoteHost", e)
                // The error packet carries request id 0, not the client's id, because the request
                // may not have been parsed.
                val errorPacket = createErrorPacket(Status.serverErrorInternalError)
                val baos = ByteArrayOutputStream()
                IppOutputStream(baos).write(errorPacket)
                call.respondBytes(baos.toByteArray(), IPP_CONTENT_TYPE)
            }
        }

        /**
         * IPP 속성 영역 끝 위치 찾기
         *
         * IPP 바이너리 구조:
         * [version:2B][opcode:2B][requestId:4B][attr-groups...][end-of-attributes:0x03]
         * [document-data...]
         *
         * 속성을 순차 파싱하여 0x03 마커 다음 위치를 반환
         */
        private fun findEndOfAttributes(bytes: ByteArray): Int {
            // A body shorter than 9 bytes has no room for the 8-byte header plus one tag.
            if (bytes.size < 9) return -1
            // The first tag byte sits at index 8, right after the fixed header.
            var offset = 8 // version(2) + opcode(2) + requestId(4) 건너뜀

            while (offset < bytes.size) {
                val tag = bytes[offset].toInt() and 0xFF
                // The return value is the index just past the 0x03 tag. Example: 0x01 at index 8,
                // then an attribute at 9 with nameLen 18 and valLen 5 moves offset to 9+3+18+2+5 =
                // 37; if byte 37 is 0x03, the result is 38.
                if (tag == 0x03) return offset + 1 // end-of-attributes 발견
                // Group delimiters other than 0x03 take up only their single tag byte.
                if (tag in 0x01..0x0F) {
                    // Delimiter tag - 1바이트
                    offset += 1
                    continue
                }
                // Value tag: [tag:1B][nameLen:2B][name:NB][valLen:2B][val:CB]
                if (offset + 4 >= bytes.size) return -1
                val nameLen = ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
                              (bytes[offset + 2].toInt() and 0xFF)
                // Makes sure the two value-length bytes after the name fit in the body.
                if (offset + 3 + nameLen + 2 > bytes.size) return -1
                val valLen = ((bytes[offset + 3 + nameLen].toInt() and 0xFF) shl 8) or
                             (bytes[offset + 4 + nameLen].toInt() and 0xFF)
                // Values are skipped by their declared length, so a 0x03 byte inside a value is
                // never taken for the end tag. If valLen overshoots the body, the loop ends and
                // the function returns -1.
                offset += 3 + nameLen + 2 + valLen
            }
            // Without an end marker the caller treats the whole body as attributes and passes no
            // document data.
            return -1
        }

        /**
         * 에러 응답 패킷 생성
         * 표준 IPP 응답에 포함되는 필수 attribute group 추가
         */
        private fun createErrorPacket(status: Status, requestId: Int = 0): IppPacket {
            // In a response packet the code field holds the status. The operation group carries
            // the charset and natural-language attributes that start an IPP response.
            return IppPacket(
                code = status.code,
                requestId = requestId,
                attributeGroups = listOf(
                    AttributeGroup.groupOf(
                        Tag.operationAttributes,
                        Types.attributesCharset.of("utf-8"),
                        Types.attributesNaturalLanguage.of("en")
                    )
                )
            )
        }
    }
}
