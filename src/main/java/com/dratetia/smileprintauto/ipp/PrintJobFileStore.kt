package com.dratetia.smileprintauto.ipp

import android.util.Log
import java.io.File

/**
 * IPP 프린트 작업의 원본 문서 데이터를 파일 시스템에 저장/로드합니다.
 *
 * 인메모리 ByteArray 대신 저장소 디렉터리의 파일로 관리합니다.
 */
class PrintJobFileStore(private val storageDir: File) {

    init {
        // The result of mkdirs is ignored; if it fails, the error appears later as logged save
        // failures.
        if (!storageDir.exists()) storageDir.mkdirs()
    }

    private fun fileFor(jobId: Int) = File(storageDir, "${FILE_PREFIX}${jobId}${FILE_SUFFIX}")

    /** 문서 바이트를 저장합니다. 실패 시 예외 없이 로그만 남깁니다. */
    fun save(jobId: Int, data: ByteArray) {
        try {
            // Overwrites any earlier file for the same jobId.
            fileFor(jobId).writeBytes(data)
        } catch (e: Exception) {
            // Callers get no failure signal; load returns null if no file was written.
            Log.e(TAG, "저장 실패: jobId=$jobId", e)
        }
    }

    /** 저장된 문서 바이트를 로드합니다. 없으면 null. */
    fun load(jobId: Int): ByteArray? {
        val file = fileFor(jobId)
        if (!file.exists()) return null
        return try {
            file.readBytes()
        } catch (e: Exception) {
            Log.e(TAG, "로드 실패: jobId=$jobId", e)
            null
        }
    }

    /** 문서 파일을 삭제합니다. */
    fun delete(jobId: Int) {
        try {
            // The boolean result is ignored, so a missing file is not reported.
            fileFor(jobId).delete()
        } catch (e: Exception) {
            Log.e(TAG, "삭제 실패: jobId=$jobId", e)
        }
    }

    /** 저장된 문서 파일 존재 여부 */
    fun exists(jobId: Int): Boolean = fileFor(jobId).exists()

    /** 문서 파일 크기(바이트). 없으면 0 */
    fun getSize(jobId: Int): Long = fileFor(jobId).let { if (it.exists()) it.length() else 0L }

    /** 남아있는 모든 문서 파일 정리 */
    fun clearAll() {
        // Only files with this store's prefix are removed; listFiles returns null when the
        // directory cannot be read.
        storageDir.listFiles { f -> f.name.startsWith(FILE_PREFIX) }
            ?.forEach { it.delete() }
    }

    companion object {
        private const val TAG = "PrintJobFileStore"
        private const val FILE_PREFIX = "ipp_job_"
        private const val FILE_SUFFIX = ".bin"
    }
}
