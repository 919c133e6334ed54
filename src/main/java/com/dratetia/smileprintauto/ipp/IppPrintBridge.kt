package com.dratetia.smileprintauto.ipp

import android.util.Log

/**
 * IPP Print-Job 요청을 기존 인쇄 파이프라인으로 연결하는 브릿지.
 *
 * IPP 서버가 수신한 Print-Job의 document-data를 추출하여
 * 인쇄 실행 함수에 전달.
 */
class IppPrintBridge(
    private val jobManager: IppJobManager,
    /** 인쇄 실행 함수 (문서 데이터 → 인쇄 결과) */
    private val printExecutor: (jobId: Int, documentData: ByteArray, format: String, copies: Int, media: String?) -> PrintResult
) {

    data class PrintResult(
        val success: Boolean,
        val message: String,
    )

    /**
     * IPP Job을 기존 인쇄 파이프라인에 전달하여 인쇄 실행.
     *
     * @param jobId IPP Job ID
     * @return 인쇄 결과
     */
    fun executePrint(jobId: Int): PrintResult {
        /**
         * No job means no state to update, so this path only logs and returns.
         */
        val job = jobManager.getJob(jobId)
        if (job == null) {
            Log.e(TAG, "작업을 찾을 수 없음: jobId=$jobId (전체 작업 수: ${jobManager.getJobCount()})")
            return PrintResult(false, "작업을 찾을 수 없음: $jobId")
        }

        val data = job.documentData
        /**
         * The data check comes before the cancel check, so a canceled job with no data is still
         * set to aborted (8).
         */
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "문서 데이터 없음: jobId=$jobId, format=${job.documentFormat}")
            jobManager.updateJobState(jobId, IppConstants.JOB_STATE_ABORTED)
            return PrintResult(false, "문서 데이터 없음")
        }

        // 이미 canceled(7) 상태이면 실행 안 함
        if (job.state == IppConstants.JOB_STATE_CANCELED) {
            Log.d(TAG, "취소된 작업 건너뜀: jobId=$jobId")
            return PrintResult(false, "작업이 취소됨")
        }

        // 상태: 5(processing) 전환
        Log.d(TAG, "인쇄 시작: jobId=$jobId, format=${job.documentFormat}, data=${data.size}bytes, copies=${job.copies}, media=${job.media}")
        /**
         * The state is set to processing (5) before the executor runs, so it stays at 5 for the
         * whole blocking call.
         */
        jobManager.updateJobState(jobId, IppConstants.JOB_STATE_PROCESSING)

        return try {
            val result = printExecutor(jobId, data, job.documentFormat, job.copies, job.media)

            // 성공 시에만 completed(9), 실패 시 aborted(8)
            if (result.success) {
                jobManager.updateJobState(jobId, IppConstants.JOB_STATE_COMPLETED)
            } else {
                jobManager.updateJobState(jobId, IppConstants.JOB_STATE_ABORTED)
            }

            result
        } catch (e: Exception) {
            Log.e(TAG, "인쇄 실행 중 오류: jobId=$jobId", e)
            jobManager.updateJobState(jobId, IppConstants.JOB_STATE_ABORTED)
            PrintResult(false, "인쇄 오류: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "IppPrintBridge"
    }
}
