/*
 * Runs a virtual IPP printer on top of the jipp library. handleRawRequest decodes request bytes
 * into a packet, handleRequest sends it to one handler per operation code, and the reply packet is
 * encoded back to bytes. The job handlers create and look up jobs in the shared IppJobManager.
 * Print-Job, or Create-Job followed by Send-Document, stores the document and then fires
 * onPrintJobReady. Every reply starts with the same operation-attributes group. Job replies add a
 * job-attributes group read from the job's current state, and printer URIs, names and media come
 * from the constructor arguments.
 */
package com.dratetia.smileprintauto.ipp

import com.hp.jipp.encoding.AttributeGroup
import com.hp.jipp.encoding.IntOrIntRange
import com.hp.jipp.encoding.IppInputStream
import com.hp.jipp.encoding.IppOutputStream
import com.hp.jipp.encoding.IppPacket
import com.hp.jipp.encoding.KeywordOrName
import com.hp.jipp.encoding.Tag
import com.hp.jipp.model.JobState
import com.hp.jipp.model.MediaCol
import com.hp.jipp.model.MediaColDatabase
import com.hp.jipp.model.MediaSizeSupported
import com.hp.jipp.model.Operation
import com.hp.jipp.model.PrinterState
import com.hp.jipp.model.Status
import com.hp.jipp.model.Types
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI

/**
 * IPP 프로토콜 핸들러
 *
 * @param printerIp 프린터 URI와 작업 URI에 사용할 IP
 * @param styleId 가상 프린터 스타일 ID (null이면 원본)
 * @param styleName 가상 프린터 표시 이름
 * @param mediaConfig 용지 매체 설정
 */
class IppProtocolHandler(
    private val jobManager: IppJobManager,
    private val printerIp: String,
    private val styleId: String? = null,
    private val styleName: String? = null,
    private val mediaConfig: IppMediaConfig = IppMediaConfig.woosim113(),
    private val styleMedia: List<String> = emptyList(),
) {

    /**
     * Recomputed from styleId on every access. The printer URIs and every job URI built in
     * jobAttributesGroup share this one path, so a client reaches jobs under the printer it
     * addressed.
     */
    private val ippPath: String
        get() = IppConstants.ippPath(styleId)

    /**
     * Puts the constructor IP, the fixed server port and the style path together under the ipp
     * scheme. It is used as printer-uri and as the first entry of printer-uri-supported.
     */
    private val printerUri: URI
        get() = URI("ipp://$printerIp:${IppConstants.SERVER_PORT}$ippPath")
    /**
     * Same host, port and path under the http scheme, advertised next to the ipp form in
     * printer-uri-supported.
     */
    private val printerHttpUri: URI
        get() = URI("http://$printerIp:${IppConstants.SERVER_PORT}$ippPath")

    /**
     * Called with the job id only after setDocumentData has stored non-empty data for that job,
     * from Print-Job or Send-Document. If it is left null, jobs are stored but nothing further is
     * started from here.
     */
    var onPrintJobReady: ((jobId: Int) -> Unit)? = null

    /**
     * In a request packet, code holds the operation id, which is matched against jipp's Operation
     * constants. Only Print-Job and Send-Document read documentData; every other operation ignores
     * it.
     */
    fun handleRequest(
        request: IppPacket,
        documentData: ByteArray? = null,
    ): IppPacket {
        val opCode = request.code

        return when (opCode) {
            Operation.getPrinterAttributes.code ->
                handleGetPrinterAttributes(request)

            Operation.printJob.code ->
                handlePrintJob(request, documentData)

            Operation.createJob.code ->
                handleCreateJob(request)

            Operation.sendDocument.code ->
                handleSendDocument(request, documentData)

            Operation.cancelJob.code ->
                handleCancelJob(request)

            Operation.getJobAttributes.code ->
                handleGetJobAttributes(request)

            Operation.getJobs.code ->
                handleGetJobs(request)

            Operation.validateJob.code ->
                handleValidateJob(request)

            else -> {
                // Logs the code in hex without a prefix of its own, so a code of 16 appears as
                // "0x10" in the event text.
                val opHex = opCode.toString(16)
                IppPrintEventLog.addEvent(
                    0, PrintEventType.IPP_UNKNOWN_OP,
                    "미지원 오퍼레이션: 0x$opHex, reqId=${request.requestId}"
                )
                // The request id is still echoed so the client can pair this error with its
                // request.
                errorResponse(Status.serverErrorOperationNotSupported, request.requestId)
            }
        }
    }

    /**
     * 바이트 배열로 받은 IPP 요청 처리.
     * IppInputStream으로 파싱하고 응답을 ByteArray로 반환.
     *
     * @param requestBytes 클라이언트가 보낸 IPP 요청 바이너리
     * @param documentData 별도로 전달된 문서 데이터
     * @return IPP 응답 패킷의 ByteArray
     */
    fun handleRawRequest(
        requestBytes: ByteArray,
        documentData: ByteArray? = null,
    ): ByteArray {
        // Exceptions from parsing malformed bytes are not caught here and reach the caller of
        // handleRawRequest.
        val input = IppInputStream(ByteArrayInputStream(requestBytes))
        val request = input.readPacket()
        val response = handleRequest(request, documentData)

        // The reply is encoded into an in-memory buffer, so the caller gets the complete response
        // as one array.
        val baos = ByteArrayOutputStream()
        val output = IppOutputStream(baos)
        output.write(response)
        return baos.toByteArray()
    }

    // ========== Get-Printer-Attributes ==========

    private fun handleGetPrinterAttributes(request: IppPacket): IppPacket {
        val printerName = IppConstants.printerName(styleName)
        val reqId = request.requestId
        IppPrintEventLog.addEvent(
            0, PrintEventType.IPP_GET_PRINTER_ATTRS,
            "Get-Printer-Attributes reqId=${reqId} printer=${printerName} styleId=${styleId ?: "원본"}"
        )

        return ippResponse(
            status = Status.successfulOk,
            requestId = request.requestId,
            operationAttributesGroup(),
            printerAttributesGroup()
        )
    }

    // ========== Print-Job ==========

    private fun handlePrintJob(
        request: IppPacket,
        documentData: ByteArray?,
    ): IppPacket {
        val reqId = request.requestId
        // Used only in the log text. A null document logs as 0, the same as an empty one.
        val docSize = documentData?.size ?: 0
        IppPrintEventLog.addEvent(
            0, PrintEventType.IPP_PRINT_JOB,
            "Print-Job reqId=${reqId} docSize=${docSize} styleId=${styleId ?: "원본"}"
        )

        // 문서 데이터가 없으면 에러
        if (documentData == null || documentData.isEmpty()) {
            IppPrintEventLog.addEvent(0, PrintEventType.IPP_PRINT_JOB, "Print-Job 거부: 문서 데이터 없음")
            return errorResponse(Status.clientErrorBadRequest, request.requestId)
        }

        // 요청에서 인쇄 파라미터 추출
        val opGroup = request.attributeGroups.firstOrNull { it.tag == Tag.operationAttributes }
        // Only the first group of each tag is read, and either may be missing. Missing values fall
        // back to octet-stream as the format, 1 copy and a null media.
        val jobGroup = request.attributeGroups.firstOrNull { it.tag == Tag.jobAttributes }

        val docFormat = opGroup?.getValue(Types.documentFormat)
            ?: "application/octet-stream"
        val copies = jobGroup?.getValue(Types.copies) ?: 1
        val media = jobGroup?.getValue(Types.media)?.toString()

        // The order matters: the job must exist before its data is stored, and the data must be
        // stored before onPrintJobReady runs, so the callback always finds the document.
        val jobId = jobManager.createJob(docFormat, copies, media)
        jobManager.setDocumentData(jobId, documentData)
        IppPrintEventLog.addEvent(
            jobId, PrintEventType.IPP_PRINT_JOB,
            "Print-Job 수락: jobId=${jobId} format=${docFormat} copies=${copies} media=${media} docSize=${documentData.size}"
        )

        // 인쇄 처리 콜백 호출
        onPrintJobReady?.invoke(jobId)

        // The job group gives the client the job-id and job-uri it needs for Get-Job-Attributes or
        // Cancel-Job.
        return ippResponse(
            status = Status.successfulOk,
            requestId = request.requestId,
            operationAttributesGroup(),
            jobAttributesGroup(jobId)
        )
    }

    // ========== Create-Job ==========

    private fun handleCreateJob(request: IppPacket): IppPacket {
        // Reads the same parameters as Print-Job, but no document is stored and onPrintJobReady is
        // not called. The job waits for a later Send-Document that carries this job id.
        val opGroup = request.attributeGroups.firstOrNull { it.tag == Tag.operationAttributes }
        val jobGroup = request.attributeGroups.firstOrNull { it.tag == Tag.jobAttributes }

        val docFormat = opGroup?.getValue(Types.documentFormat)
            ?: "application/octet-stream"
        val copies = jobGroup?.getValue(Types.copies) ?: 1
        val media = jobGroup?.getValue(Types.media)?.toString()

        val jobId = jobManager.createJob(docFormat, copies, media)
        IppPrintEventLog.addEvent(
            jobId, PrintEventType.IPP_CREATE_JOB,
            "Create-Job reqId=${request.requestId} jobId=${jobId} format=${docFormat} copies=${copies} media=${media}"
        )

        return ippResponse(
            status = Status.successfulOk,
            requestId = request.requestId,
            operationAttributesGroup(),
            jobAttributesGroup(jobId)
        )
    }

    // ========== Send-Document ==========

    private fun handleSendDocument(
        request: IppPacket,
        documentData: ByteArray?,
    ): IppPacket {
        val opGroup = request.attributeGroups.firstOrNull { it.tag == Tag.operationAttributes }
        // Unlike Cancel-Job and Get-Job-Attributes, this handler does not fall back to parsing
        // job-uri, so a request carrying only job-uri is rejected.
        val jobId = opGroup?.getValue(Types.jobId)

        if (jobId == null) {
            IppPrintEventLog.addEvent(
                0, PrintEventType.IPP_SEND_DOCUMENT,
                "Send-Document 거부: jobId 없음 reqId=${request.requestId}"
            )
            return errorResponse(Status.clientErrorBadRequest, request.requestId)
        }

        // A job id the manager does not know gives not-found rather than bad-request.
        val job = jobManager.getJob(jobId)
        if (job == null) {
            IppPrintEventLog.addEvent(
                jobId, PrintEventType.IPP_SEND_DOCUMENT,
                "Send-Document 거부: 작업 없음 jobId=${jobId}"
            )
            return errorResponse(Status.clientErrorNotFound, request.requestId)
        }

        // 문서 데이터 설정
        if (documentData != null && documentData.isNotEmpty()) {
            // Data is stored and the callback fired only for non-empty data. Null or empty data
            // returns bad-request and leaves the job as it was.
            jobManager.setDocumentData(jobId, documentData)
            IppPrintEventLog.addEvent(
                jobId, PrintEventType.IPP_SEND_DOCUMENT,
                "Send-Document 수락: jobId=${jobId} docSize=${documentData.size}"
            )

            // 인쇄 처리 콜백 호출
            onPrintJobReady?.invoke(jobId)
        } else {
            IppPrintEventLog.addEvent(
                jobId, PrintEventType.IPP_SEND_DOCUMENT,
                "Send-Document 거부: 문서 데이터 없음 jobId=${jobId}"
            )
            return errorResponse(Status.clientErrorBadRequest, request.requestId)
        }

        return ippResponse(
            status = Status.successfulOk,
            requestId = request.requestId,
            operationAttributesGroup(),
            jobAttributesGroup(jobId)
        )
    }

    // ========== Cancel-Job ==========

    private fun handleCancelJob(request: IppPacket): IppPacket {
        val opGroup = request.attributeGroups.firstOrNull { it.tag == Tag.operationAttributes }
        // If job-id is absent, the id is parsed out of job-uri. It is null only when neither
        // attribute gives a number.
        val jobId = opGroup?.getValue(Types.jobId) ?: extractJobIdFromUri(opGroup)

        if (jobId == null) {
            return errorResponse(Status.clientErrorBadRequest, request.requestId)
        }

        // An unknown job returns not-found before anything is logged or cancelled.
        val job = jobManager.getJob(jobId)
            ?: return errorResponse(Status.clientErrorNotFound, request.requestId)
        IppPrintEventLog.addEvent(
            jobId, PrintEventType.IPP_CANCEL_JOB,
            "Cancel-Job 요청: jobId=${jobId} 현재 상태=${job.state} reqId=${request.requestId}"
        )
        // Both branches send successful-ok with the job group. The group is built after the
        // attempt, so it shows whatever state the job ended in.
        val cancelled = jobManager.cancelJob(jobId)
        return if (cancelled) {
            // Cancellation is recorded under the COMPLETED event type.
            IppPrintEventLog.addEvent(jobId, PrintEventType.COMPLETED, "작업 취소 완료")
            ippResponse(
                status = Status.successfulOk,
                requestId = request.requestId,
                operationAttributesGroup(),
                jobAttributesGroup(jobId)
            )
        } else {
            // 이미 완료된 작업 등 취소 불가능한 경우
            ippResponse(
                status = Status.successfulOk,
                requestId = request.requestId,
                operationAttributesGroup(),
                jobAttributesGroup(jobId)
            )
        }
    }

    // ========== Get-Job-Attributes ==========

    private fun handleGetJobAttributes(request: IppPacket): IppPacket {
        val opGroup = request.attributeGroups.firstOrNull { it.tag == Tag.operationAttributes }
        val jobId = opGroup?.getValue(Types.jobId) ?: extractJobIdFromUri(opGroup)

        if (jobId == null) {
            IppPrintEventLog.addEvent(
                0, PrintEventType.IPP_GET_JOB_ATTRS,
                "Get-Job-Attributes 거부: jobId 추출 불가 reqId=${request.requestId}"
            )
            return errorResponse(Status.clientErrorBadRequest, request.requestId)
        }

        val job = jobManager.getJob(jobId)
        if (job == null) {
            IppPrintEventLog.addEvent(
                jobId, PrintEventType.IPP_GET_JOB_ATTRS,
                "Get-Job-Attributes 거부: 작업 없음 jobId=${jobId}"
            )
            return errorResponse(Status.clientErrorNotFound, request.requestId)
        }
        // Raw IPP job-state enum numbers are turned into names for the log only. A value outside
        // these five, for example 4, logs as "unknown(4)".
        val stateName = when (job.state) {
            3 -> "pending"
            5 -> "processing"
            7 -> "canceled"
            8 -> "aborted"
            9 -> "completed"
            else -> "unknown(${job.state})"
        }
        IppPrintEventLog.addEvent(
            jobId, PrintEventType.IPP_GET_JOB_ATTRS,
            "Get-Job-Attributes 응답: jobId=${jobId} state=${stateName} reqId=${request.requestId}"
        )
        return ippResponse(
            status = Status.successfulOk,
            requestId = request.requestId,
            operationAttributesGroup(),
            jobAttributesGroup(jobId)
        )
    }

    // ========== Get-Jobs ==========

    private fun handleGetJobs(request: IppPacket): IppPacket {
        // Every job the manager returns is reported. requested-attributes, which-jobs and limit in
        // the request are not consulted.
        val jobs = jobManager.getAllJobs()
        val jobSummary = jobs.joinToString(", ") { "#${it.id}(state=${it.state})" }
        IppPrintEventLog.addEvent(
            0, PrintEventType.IPP_GET_JOBS,
            "Get-Jobs 응답: ${jobs.size}건 [$jobSummary] reqId=${request.requestId}"
        )

        val groups = mutableListOf<AttributeGroup>()
        groups.add(operationAttributesGroup())

        for (job in jobs) {
            groups.add(jobAttributesGroup(job.id))
        }

        // The packet is built directly because the group count depends on the job count. The
        // result is the same as going through ippResponse.
        return IppPacket(
            code = Status.successfulOk.code,
            requestId = request.requestId,
            attributeGroups = groups
        )
    }

    // ========== Validate-Job ==========

    private fun handleValidateJob(request: IppPacket): IppPacket {
        val opGroup = request.attributeGroups.firstOrNull { it.tag == Tag.operationAttributes }
        // The format is checked only against SUPPORTED_DOCUMENT_FORMATS. No job is created, and a
        // request without a format is judged as octet-stream.
        val docFormat = opGroup?.getValue(Types.documentFormat) ?: "application/octet-stream"

        if (IppConstants.SUPPORTED_DOCUMENT_FORMATS.contains(docFormat)) {
            IppPrintEventLog.addEvent(
                0, PrintEventType.IPP_VALIDATE_JOB,
                "Validate-Job 승인: format=${docFormat} reqId=${request.requestId}"
            )
            return ippResponse(
                status = Status.successfulOk,
                requestId = request.requestId,
                operationAttributesGroup()
            )
        }

        IppPrintEventLog.addEvent(
            0, PrintEventType.IPP_VALIDATE_JOB,
            "Validate-Job 거부: format=${docFormat} (미지원) reqId=${request.requestId}"
        )
        return errorResponse(Status.clientErrorDocumentFormatNotSupported, request.requestId)
    }

    // ========== 헬퍼 메서드 ==========

    private fun extractJobIdFromUri(opGroup: AttributeGroup?): Int? {
        // The regex takes the first "/job/<digits>" run anywhere in the URI, so ".../job/42" gives
        // 42. A digit run too large for an Int makes toIntOrNull return null, which the callers
        // answer with bad-request.
        val jobUri = opGroup?.getValue(Types.jobUri) ?: return null
        val uriStr = jobUri.toString()
        val match = Regex("""/job/(\d+)""").find(uriStr)
        return match?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Groups are written in the order they are passed, and every caller passes the operation group
     * first.
     */
    private fun ippResponse(
        status: Status,
        requestId: Int,
        vararg groups: AttributeGroup,
    ): IppPacket {
        return IppPacket(
            code = status.code,
            requestId = requestId,
            attributeGroups = groups.toList()
        )
    }

    /**
     * Error replies carry only the operation group, with no printer or job data.
     */
    private fun errorResponse(
        status: Status,
        requestId: Int,
    ): IppPacket {
        return ippResponse(
            status = status,
            requestId = requestId,
            operationAttributesGroup()
        )
    }

    /**
     * A new group is built on each call. It declares utf-8 as the charset and en as the natural
     * language for every reply.
     */
    private fun operationAttributesGroup(): AttributeGroup {
        return AttributeGroup.groupOf(
            Tag.operationAttributes,
            Types.attributesCharset.of("utf-8"),
            Types.attributesNaturalLanguage.of("en")
        )
    }

    private fun printerAttributesGroup(): AttributeGroup {
        // Name and UUID are derived from the style, so each styled virtual printer reports its own
        // identity.
        val printerName = IppConstants.printerName(styleName)
        val printerUuid = IppConstants.printerUuid(styleId)

        // queued-job-count counts every job the manager holds, whatever its state. media-supported
        // needs mediaConfig.mediaSupported to be non-empty, because first() throws on an empty
        // list. The style media are appended after the configured ones, so configured [a, b] plus
        // styleMedia [c] is reported as a, b, c.
        return AttributeGroup.groupOf(
            Tag.printerAttributes,
            Types.printerUri.of(printerUri),
            Types.printerUriSupported.of(listOf(printerUri, printerHttpUri)),
            Types.printerName.of(printerName),
            Types.printerInfo.of(printerName),
            Types.printerMakeAndModel.of("SmilePrint Virtual Printer"),
            Types.printerLocation.of("Local"),
            Types.printerUuid.of(URI(printerUuid)),
            Types.printerState.of(PrinterState.idle),
            Types.printerStateReasons.of(listOf("none")),
            Types.printerIsAcceptingJobs.of(true),
            Types.queuedJobCount.of(jobManager.getAllJobs().size),
            Types.ippVersionsSupported.of(listOf("2.0", "1.1")),
            Types.charsetSupported.of(listOf("utf-8")),
            Types.naturalLanguageConfigured.of("en"),
            Types.generatedNaturalLanguageSupported.of(listOf("en")),
            Types.operationsSupported.of(listOf(
                Operation.printJob,
                Operation.validateJob,
                Operation.createJob,
                Operation.sendDocument,
                Operation.cancelJob,
                Operation.getJobAttributes,
                Operation.getJobs,
                Operation.getPrinterAttributes,
            )),
            Types.documentFormatSupported.of(IppConstants.SUPPORTED_DOCUMENT_FORMATS),
            Types.documentFormatDefault.of("application/octet-stream"),
            Types.pdlOverrideSupported.of("attempted"),
            // 압축 없음
            Types.compressionSupported.of(listOf("none")),
            Types.copiesSupported.of(1..99),
            // 보안 속성
            Types.uriSecuritySupported.of(listOf("none")),
            Types.uriAuthenticationSupported.of(listOf("none")),
            // 용지 매체 지원
            Types.mediaSupported.of(
                mediaConfig.mediaSupported.first(),
                *(mediaConfig.mediaSupported.drop(1) + styleMedia).toTypedArray()
            ),
            Types.mediaDefault.of(mediaConfig.mediaDefault),
            Types.mediaReady.of(mediaConfig.mediaDefault),
            Types.mediaSizeSupported.of(
                mediaConfig.entries.map { entry ->
                    MediaSizeSupported(
                        IntOrIntRange(entry.widthHundredths),
                        IntOrIntRange(entry.heightHundredths)
                    )
                }
            ),
            // 기본 매체/DB
            Types.mediaColDefault.of(
                MediaCol().apply {
                    // The default media-col takes its size from defaultEntry. Sizes are given in
                    // hundredths of a millimetre, in the IPP x then y order.
                    mediaSize = (MediaCol.MediaSize(
                        mediaConfig.defaultEntry.widthHundredths,
                        mediaConfig.defaultEntry.heightHundredths
                    ))
                }
            ),
            Types.mediaColDatabase.of(
                mediaConfig.entries.map { entry ->
                    MediaColDatabase().apply {
                        // Each config entry becomes one database record that pairs its exact size
                        // with its keyword. This lets a client match media names to dimensions.
                        mediaSize = (MediaColDatabase.MediaSize(
                            IntOrIntRange(entry.widthHundredths),
                            IntOrIntRange(entry.heightHundredths)
                        ))
                        // The keyword is sent as a KeywordOrName value without any checks.
                        mediaSizeName = (KeywordOrName(entry.keyword))
                    }
                }
            ),
            Types.colorSupported.of(true),
            Types.pagesPerMinute.of(1)
        )
    }

    /**
     * Looks the job up again on every call, so the reply shows the state at reply time. A job the
     * manager no longer knows still gets a group carrying its id and URI.
     */
    private fun jobAttributesGroup(jobId: Int): AttributeGroup {
        val job = jobManager.getJob(jobId)
        // An unknown job, or a state outside the five mapped constants, is reported as pending.
        val jobState = when (job?.state) {
            IppConstants.JOB_STATE_PENDING -> JobState.pending
            IppConstants.JOB_STATE_PROCESSING -> JobState.processing
            IppConstants.JOB_STATE_COMPLETED -> JobState.completed
            IppConstants.JOB_STATE_CANCELED -> JobState.canceled
            IppConstants.JOB_STATE_ABORTED -> JobState.aborted
            else -> JobState.pending
        }
        // Reasons are keyed on the raw numbers 9, 7 and 8, the same values handleGetJobAttributes
        // names completed, canceled and aborted. Every other state sends "none".
        val jobStateReasons = when (job?.state) {
            9 -> "job-completed-successfully"
            7 -> "job-canceled-by-user"
            8 -> "aborted-by-system"
            else -> "none"
        }
        return AttributeGroup.groupOf(
            Tag.jobAttributes,
            Types.jobId.of(jobId),
            Types.jobUri.of(URI(jobManager.getJobUri(jobId, printerIp, ippPath))),
            Types.jobState.of(jobState),
            Types.jobStateReasons.of(listOf(jobStateReasons))
        )
    }
}
