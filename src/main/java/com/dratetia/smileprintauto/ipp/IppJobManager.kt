package com.dratetia.smileprintauto.ipp

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * IPP 작업 관리자
 * 인쇄 작업 상태 추적 및 관리
 */
class IppJobManager {

    /**
     * No method here removes a job, so entries and their document bytes remain for the manager's
     * lifetime.
     */
    private val jobs = ConcurrentHashMap<Int, IppJob>()
    /**
     * IDs start at 1 and are never reused. getAndIncrement gives each concurrent caller a distinct
     * ID.
     */
    private val nextJobId = AtomicInteger(1)

    /**
     * IPP 작업 데이터
     */
    data class IppJob(
        val id: Int,
        var state: Int = IppConstants.JOB_STATE_PENDING,
        val documentFormat: String,
        val copies: Int = 1,
        val media: String? = null,
        var documentData: ByteArray? = null,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * 새 작업 생성
     */
    fun createJob(
        documentFormat: String,
        copies: Int,
        media: String? = null
    ): Int {
        val job = IppJob(
            id = nextJobId.getAndIncrement(),
            documentFormat = documentFormat,
            copies = copies,
            media = media
        )
        jobs[job.id] = job
        return job.id
    }

    /**
     * 작업 조회
     */
    fun getJob(jobId: Int): IppJob? {
        return jobs[jobId]
    }

    /**
     * 모든 작업 조회
     */
    fun getAllJobs(): List<IppJob> {
        // Returns a snapshot, so later changes to the map do not affect the returned list.
        return jobs.values.toList()
    }

    /**
     * 상태별 작업 조회
     */
    fun getJobsByState(state: Int): List<IppJob> {
        return jobs.values.filter { it.state == state }
    }

    /**
     * 작업 수 조회
     */
    fun getJobCount(): Int {
        return jobs.size
    }

    /**
     * 작업 상태 업데이트
     */
    fun updateJobState(jobId: Int, newState: Int): Boolean {
        val job = jobs[jobId] ?: return false
        // Any state is accepted without a transition check, unlike cancelJob.
        job.state = newState
        return true
    }

    /**
     * 작업 취소
     */
    fun cancelJob(jobId: Int): Boolean {
        // Both an unknown ID and a terminal state return false, so callers cannot tell which case
        // occurred.
        val job = jobs[jobId] ?: return false
        // 이미 완료/취소/중단된 작업은 취소 불가
        if (job.state == IppConstants.JOB_STATE_COMPLETED ||
            job.state == IppConstants.JOB_STATE_ABORTED ||
            job.state == IppConstants.JOB_STATE_CANCELED
        ) {
            return false
        }
        job.state = IppConstants.JOB_STATE_CANCELED
        return true
    }

    /**
     * 문서 데이터 설정
     */
    fun setDocumentData(jobId: Int, data: ByteArray): Boolean {
        val job = jobs[jobId] ?: return false
        job.documentData = data
        return true
    }

    /**
     * 작업 URI 생성
     */
    fun getJobUri(jobId: Int, printerIp: String, ippPath: String = IppConstants.IPP_PATH): String {
        // A job sent to a style printer gets a URI under that printer's path.
        return "ipp://$printerIp:${IppConstants.SERVER_PORT}${ippPath}/job/$jobId"
    }
}
