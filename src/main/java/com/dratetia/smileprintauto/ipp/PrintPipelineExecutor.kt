package com.dratetia.smileprintauto.ipp

import android.util.Log

/**
 * 인쇄 파이프라인 실행기
 *
 * 문서를 비트맵으로 변환한 뒤 페이지별로 인쇄하고,
 * 처리 상태 전환을 onStateChange로 알린다.
 */
class PrintPipelineExecutor(
    private val converter: DocumentConvertible,
    private val printer: PrinterAdapter,
    private val onStateChange: ((String) -> Unit)? = null
) {
    companion object {
        private const val TAG = "PrintPipelineExecutor"
    }

    /**
     * 문서 처리 및 인쇄 파이프라인 실행
     *
     * @param data 인쇄 데이터
     * @param format MIME 타입
     * @param copies 인쇄 부수
     * @return 인쇄 결과
     */
    suspend fun execute(
        data: ByteArray,
        format: String,
        copies: Int
    ): IppPrintBridge.PrintResult {
        onStateChange?.invoke("pending")

        // This is checked before conversion; on failure the state stays "pending".
        if (!printer.isConnected()) {
            return IppPrintBridge.PrintResult(false, "프린터 연결 안 됨")
        }

        onStateChange?.invoke("processing")

        val bitmaps = try {
            converter.processDocument(data, format)
        } catch (e: Exception) {
            Log.e(TAG, "문서 변환 실패", e)
            return IppPrintBridge.PrintResult(false, "문서 변환 실패: ${e.message}")
        }

        // An empty page list counts as a failed conversion.
        if (bitmaps.isEmpty()) {
            return IppPrintBridge.PrintResult(false, "문서 변환 실패")
        }

        for (bitmap in bitmaps) {
            val res = printer.print(bitmap, copies)
            // Pages print in order. The first failed page's result is returned, later pages are
            // skipped and "completed" is never sent.
            if (!res.success) return res
        }

        onStateChange?.invoke("completed")
        // Three bitmaps give "인쇄 완료 (3페이지)".
        return IppPrintBridge.PrintResult(true, "인쇄 완료 (${bitmaps.size}페이지)")
    }
}
