/*
 * Prints images and text on a Woosim printer over a Bluetooth socket that is already open.
 * initializeWoosimLib must run first: it stores the socket's streams, builds a WoosimService with
 * a main-thread handler, and sets isConnected, which each print method checks before doing
 * anything. The image paths decode or take a Bitmap, scale it to a target width while keeping its
 * aspect ratio, convert it with WoosimImage.printBitmap, and write the bytes to the output stream.
 * Text is sent as hand-built ESC/POS bytes. disconnect clears all shared state, after which the
 * print methods return false and the receive helpers do nothing.
 */
package com.dratetia.smileprintauto.printer

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.woosim.printer.WoosimCmd
import com.woosim.printer.WoosimImage
import com.woosim.printer.WoosimService
import java.io.InputStream
import java.io.OutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Woosim 전용 네이티브 이미지 인쇄 클래스
 */
class WoosimNativeImagePrinter(private val context: Context) {
    
    companion object {
        private const val TAG = "WoosimNativeImagePrinter"
    }
    
    // WoosimLib 관련 인스턴스
    private var woosimService: WoosimService? = null
    /**
     * Assigned only by initializeWoosimLib and set to null by disconnect. Every write goes through
     * outputStream?.let, so when it is null the write is skipped without an error.
     */
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    /**
     * Built on the main looper, so WoosimService messages are handled on the UI thread, while the
     * print methods run on Dispatchers.IO.
     */
    private var handler: Handler? = null
    /**
     * Computed once during initialization and never refreshed from the socket. If the link drops
     * later, the print methods still pass this check and fail at write time, which their outer
     * catch turns into false.
     */
    private var isConnected = false
    
    /**
     * WoosimService 초기화
     */
    fun initializeWoosimLib(bluetoothSocket: BluetoothSocket): Boolean {
        // Fields are assigned in order, so a throw part way through returns false but leaves the
        // fields already assigned in place. isConnected also keeps whatever value an earlier call
        // gave it.
        return try {
            Log.d(TAG, "WoosimLib 초기화 시작")
            
            // 직접 Stream 설정
            outputStream = bluetoothSocket.getOutputStream()
            inputStream = bluetoothSocket.getInputStream()
            
            // WoosimService Handler 생성 (데이터 수신 처리용)
            handler = Handler(Looper.getMainLooper()) { msg ->
                when (msg.what) {
                    // Only message id 100 is logged. Every other id falls through without action.
                    100 -> { // Woosim 데이터 수신 메시지
                        Log.d(TAG, "WoosimService 메시지 수신: arg1=${msg.arg1}, arg2=${msg.arg2}")
                    }
                }
                // Returning true marks every message as handled, so no default handling runs for
                // any id.
                true
            }
            
            // WoosimService 생성 (수신 데이터 파싱용으로 사용)
            woosimService = WoosimService(handler)
            Log.d(TAG, "WoosimService 생성 성공 (수신 데이터 파싱용)")
            
            // Both conditions are required. A socket that reports it is not connected gives false
            // even though its streams were obtained.
            isConnected = bluetoothSocket.isConnected && outputStream != null
            
            if (isConnected) {
                Log.d(TAG, "WoosimLib 초기화 성공 (직접 Stream + 수신 파싱)")
                true
            } else {
                Log.e(TAG, "WoosimLib 초기화 실패")
                false
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "WoosimLib 초기화 중 예외 발생", e)
            false
        }
    }
    
    /**
     * PNG 이미지를 WoosimImage.printBitmap()으로 네이티브 인쇄
     */
    suspend fun printPngImage(pngData: ByteArray, width: Int = 832): Boolean = withContext(Dispatchers.IO) {
        // Returns false on any failure instead of throwing. Failures include not being connected,
        // bytes that cannot be decoded, a zero-height scale result, and write errors.
        try {
            if (!isConnected) {
                Log.e(TAG, "프린터가 연결되지 않음")
                return@withContext false
            }
            
            Log.d(TAG, "PNG 이미지 인쇄 시작: ${pngData.size} bytes")
            
            // 원본 PNG 데이터를 WoosimImage.printBitmap()으로 처리
            var receiptData: ByteArray? = null
            
            // This inner try separates conversion failures from transmission failures. Any
            // exception here leaves receiptData null, and the check below then returns false.
            try {
                // PNG 데이터를 Bitmap으로 디코딩
                val bitmap = BitmapFactory.decodeByteArray(pngData, 0, pngData.size)
                // decodeByteArray returns null for data it cannot decode. In that case the method
                // only logs and falls through to the null check.
                if (bitmap != null) {
                    // 목표 너비에 맞게 Bitmap 처리
                    val targetBitmap = if (bitmap.width != width) {
                        // 고품질 리사이징 (필터링 활성화)
                        val scaleRatio = width.toFloat() / bitmap.width
                        // Height scales by the same ratio and is truncated. For example, 1664x1000
                        // at width 832 gives a ratio of 0.5 and a height of 500, and 1000x333
                        // gives 0.832 × 333 = 277.056, so 277. A very flat image such as 2000x1
                        // gives a height of 0. createScaledBitmap rejects that, and the inner
                        // catch turns it into a false result.
                        val targetHeight = (bitmap.height * scaleRatio).toInt()
                        Bitmap.createScaledBitmap(bitmap, width, targetHeight, true)
                    } else {
                        bitmap
                    }
                    
                    // WoosimImage.printBitmap()으로 네이티브 처리
                    receiptData = WoosimImage.printBitmap(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight(), targetBitmap)
                } else {
                    Log.e(TAG, "PNG를 Bitmap으로 디코딩 실패")
                }
            } catch (e: Exception) {
                Log.e(TAG, "WoosimImage 처리 실패", e)
            }
            
            // An empty array from printBitmap counts as a failure, the same as null.
            if (receiptData == null || receiptData.size == 0) {
                Log.e(TAG, "PNG 이미지 처리 실패")
                return@withContext false
            }
            
            // 처리된 네이티브 데이터를 프린터로 전송
            outputStream?.let { stream ->
                stream.write(receiptData)
                stream.flush()
                // The delay suspends the coroutine without blocking the IO thread. It gives the
                // printer time after flush before the method reports success.
                delay(100) // 전송 완료 대기
            }
            
            Log.d(TAG, "PNG 이미지 인쇄 완료")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "PNG 이미지 인쇄 중 오류", e)
            false
        }
    }
    
    /**
     * JPEG 이미지를 WoosimImage.printBitmap()으로 네이티브 인쇄
     */
    suspend fun printJpegImage(jpegData: ByteArray, width: Int = 832): Boolean = withContext(Dispatchers.IO) {
        // BitmapFactory detects the format itself, so this path would decode a PNG or BMP just as
        // well. It follows the same steps as printPngImage, and only the log text differs.
        try {
            if (!isConnected) {
                Log.e(TAG, "프린터가 연결되지 않음")
                return@withContext false
            }
            
            Log.d(TAG, "JPEG 이미지 인쇄 시작: ${jpegData.size} bytes")
            
            // 원본 JPEG 데이터를 WoosimImage.printBitmap()으로 처리
            var receiptData: ByteArray? = null
            
            try {
                // JPEG 데이터를 Bitmap으로 디코딩
                val bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
                if (bitmap != null) {
                    // 목표 너비에 맞게 Bitmap 처리
                    val targetBitmap = if (bitmap.width != width) {
                        // 고품질 리사이징 (필터링 활성화)
                        val scaleRatio = width.toFloat() / bitmap.width
                        // Same arithmetic as the PNG path: 416x300 at width 832 gives a ratio of
                        // 2.0 and a height of 600.
                        val targetHeight = (bitmap.height * scaleRatio).toInt()
                        Bitmap.createScaledBitmap(bitmap, width, targetHeight, true)
                    } else {
                        bitmap
                    }
                    
                    // WoosimImage.printBitmap()으로 네이티브 처리
                    receiptData = WoosimImage.printBitmap(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight(), targetBitmap)
                } else {
                    Log.e(TAG, "JPEG를 Bitmap으로 디코딩 실패")
                }
            } catch (e: Exception) {
                Log.e(TAG, "WoosimImage 처리 실패", e)
            }
            
            if (receiptData == null || receiptData.size == 0) {
                Log.e(TAG, "JPEG 이미지 처리 실패")
                return@withContext false
            }
            
            // 처리된 네이티브 데이터를 프린터로 전송
            outputStream?.let { stream ->
                stream.write(receiptData)
                stream.flush()
                delay(100) // 전송 완료 대기
            }
            
            Log.d(TAG, "JPEG 이미지 인쇄 완료")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "JPEG 이미지 인쇄 중 오류", e)
            false
        }
    }
    
    /**
     * 고품질 인쇄를 위한 이미지 처리 옵션
     */
    data class WoosimImageQualityOptions(
        val quality: Int = 100,              // 품질
        val enableDithering: Boolean = true,  // 디더링 활성화
        val contrast: Int = 50,               // 대비
        val brightness: Int = 50,             // 밝기
        val targetWidth: Int = 832            // 목표 너비
    )

    /**
     * 고품질 Bitmap 인쇄
     */
    suspend fun printHighQualityImage(
        bitmap: Bitmap, 
        qualityOptions: WoosimImageQualityOptions = WoosimImageQualityOptions()
    ): Boolean = withContext(Dispatchers.IO) {
        /**
         * The caller's Bitmap is used directly with no decoding step. Any exception during scaling
         * or conversion is caught below and returns false.
         */
        try {
            if (!isConnected) {
                Log.e(TAG, "프린터가 연결되지 않음")
                return@withContext false
            }
            
            Log.d(TAG, "고품질 이미지 인쇄 시작: ${bitmap.width}x${bitmap.height}")
            // The data class toString prints every option field in a single log line.
            Log.d(TAG, "품질 옵션: $qualityOptions")
            
            // WoosimImage.printBitmap()으로 직접 비트맵 네이티브 처리
            var receiptData: ByteArray? = null
            
            try {
                // 목표 너비에 맞게 비트맵 처리
                val targetBitmap = if (bitmap.width != qualityOptions.targetWidth) {
                    // 고품질 리사이징 (필터링 활성화)
                    val scaleRatio = qualityOptions.targetWidth.toFloat() / bitmap.width
                    val targetHeight = (bitmap.height * scaleRatio).toInt()
                    // The scaled copy uses qualityOptions.targetWidth, 832 by default. When the
                    // width already matches, the caller's Bitmap is passed on unchanged.
                    Bitmap.createScaledBitmap(bitmap, qualityOptions.targetWidth, targetHeight, true)
                } else {
                    bitmap
                }
                
                // WoosimImage.printBitmap()으로 네이티브 처리
                receiptData = WoosimImage.printBitmap(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight(), targetBitmap)
            } catch (e: Exception) {
                Log.e(TAG, "WoosimImage 고품질 처리 실패", e)
            }
            
            if (receiptData == null || receiptData.size == 0) {
                Log.e(TAG, "고품질 이미지 처리 실패")
                return@withContext false
            }
            
            // 처리된 네이티브 데이터를 프린터로 전송
            outputStream?.let { stream ->
                stream.write(receiptData)
                stream.flush()
                delay(100) // 전송 완료 대기
            }
            
            Log.d(TAG, "고품질 이미지 인쇄 완료")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "고품질 이미지 인쇄 중 오류", e)
            false
        }
    }
    
    /**
     * URI 이미지를 형식에 맞는 인쇄 메소드로 인쇄
     */
    suspend fun printImageFromUri(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        // There is no isConnected check at this level. Each branch relies on the method it
        // delegates to for that check.
        try {
            Log.d(TAG, "URI 이미지 인쇄 시작: $uri")
            
            // URI에서 이미지 데이터 읽기
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val imageData = inputStream.readBytes()
                
                // 이미지 타입 감지 및 적절한 인쇄 메소드 호출
                return@withContext when (detectImageType(imageData)) {
                    // PNG and JPEG bytes go straight to the matching method, with the default
                    // width of 832.
                    ImageType.PNG -> printPngImage(imageData)
                    ImageType.JPEG -> printJpegImage(imageData)
                    // BMP is decoded here and printed with default quality options, so it is also
                    // scaled to width 832. If decoding fails, the result is false without a log
                    // line.
                    ImageType.BMP -> {
                        // BMP는 Bitmap으로 변환 후 고품질 인쇄
                        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                        if (bitmap != null) {
                            printHighQualityImage(bitmap)
                        } else {
                            false
                        }
                    }
                    else -> {
                        Log.e(TAG, "지원하지 않는 이미지 형식")
                        false
                    }
                }
            } ?: run {
                // openInputStream returned null. Exceptions it throws, such as an unknown URI, are
                // caught by the outer catch instead.
                Log.e(TAG, "URI에서 이미지를 읽을 수 없음")
                false
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "URI 이미지 인쇄 중 오류", e)
            false
        }
    }
    
    /**
     * WoosimLib 텍스트 인쇄
     */
    suspend fun printTextWithWoosimLib(text: String, textOptions: WoosimTextOptions = WoosimTextOptions()): Boolean = withContext(Dispatchers.IO) {
        // Bytes are assembled in a fixed order: printer init, alignment, size, bold, underline,
        // UTF-8 text, line break, then resets. The output is always sent as a single write.
        try {
            if (!isConnected) {
                Log.e(TAG, "프린터가 연결되지 않음")
                return@withContext false
            }
            
            Log.d(TAG, "WoosimLib 텍스트 인쇄: $text")
            
            // ESC/POS 명령어로 텍스트 처리
            val commandData = try {
                val commands = mutableListOf<Byte>()
                
                // 프린터 초기화
                val initCmd = WoosimCmd.initPrinter()
                // Init goes first so that styles left over from earlier jobs do not affect this
                // line.
                commands.addAll(initCmd.toList())
                
                // 정렬 설정 (ESC a n)
                when (textOptions.alignment) {
                    // Alignment values other than 0, 1 or 2 add no command, so the printer keeps
                    // whatever alignment init left.
                    0 -> commands.addAll(listOf(0x1B, 0x61, 0x00)) // 좌측
                    1 -> commands.addAll(listOf(0x1B, 0x61, 0x01)) // 중앙
                    2 -> commands.addAll(listOf(0x1B, 0x61, 0x02)) // 우측
                }
                
                // 폰트 크기 설정 (GS ! n)
                when (textOptions.fontSize) {
                    // Only 2 selects double width and height (0x11). Any other value, including
                    // the default 1, sends 0x00.
                    2 -> commands.addAll(listOf(0x1D, 0x21, 0x11)) // 가로/세로 2배
                    else -> commands.addAll(listOf(0x1D, 0x21, 0x00)) // 기본
                }
                
                // 볼드 설정
                if (textOptions.bold) {
                    commands.addAll(listOf(0x1B, 0x45, 0x01)) // 볼드 ON
                }
                
                // 언더라인 설정
                if (textOptions.underline) {
                    commands.addAll(listOf(0x1B, 0x2D, 0x01)) // 언더라인 ON
                }
                
                // 텍스트를 UTF-8 바이트로 변환
                val textBytes = text.toByteArray(Charsets.UTF_8)
                // The text is sent as raw UTF-8 with no code-page command, so how non-ASCII
                // characters print depends on the printer's own handling.
                commands.addAll(textBytes.toList())
                
                // 줄바꿈
                commands.addAll(listOf(0x0A, 0x0D)) // LF + CR
                
                // 스타일 리셋
                commands.addAll(listOf(0x1B, 0x45, 0x00)) // 볼드 OFF
                // The resets come after the text, so the styles apply only to this one line.
                commands.addAll(listOf(0x1B, 0x2D, 0x00)) // 언더라인 OFF
                commands.addAll(listOf(0x1B, 0x61, 0x00)) // 좌측 정렬
                commands.addAll(listOf(0x1D, 0x21, 0x00)) // 기본 폰트
                
                // The list of boxed Bytes is converted to a primitive array for the single write.
                commands.toByteArray()
            } catch (e: Exception) {
                Log.e(TAG, "텍스트 명령 생성 실패", e)
                // If building the commands fails, the text is sent alone with no init, styles or
                // line break.
                text.toByteArray(Charsets.UTF_8) // 기본 텍스트만 전송
            }
            
            // 데이터를 프린터로 전송
            outputStream?.let { stream ->
                stream.write(commandData)
                stream.flush()
                // This is a shorter wait than the 100 ms used after images.
                delay(50)
            }
            
            Log.d(TAG, "WoosimLib 텍스트 인쇄 완료")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "WoosimLib 텍스트 인쇄 중 오류", e)
            false
        }
    }
    
    /**
     * WoosimLib 연결 해제
     */
    fun disconnect() {
        // Only the two streams are closed here. The BluetoothSocket given to initializeWoosimLib
        // is not referenced by this class.
        try {
            // The fields are cleared before the streams are closed, so isConnected is false even
            // if a close throws.
            val output = outputStream
            val input = inputStream
            outputStream = null
            inputStream = null
            woosimService = null
            handler = null
            isConnected = false
            // If closing the output stream throws, the input close is skipped and the error is
            // only logged. The fields are already cleared at that point.
            output?.close()
            input?.close()
            
            Log.d(TAG, "WoosimLib 연결 해제")
            
        } catch (e: Exception) {
            Log.e(TAG, "WoosimLib 연결 해제 중 오류", e)
        }
    }
    
    /**
     * 수신된 데이터를 WoosimService에 분석 요청
     * @param data 프린터로부터 수신된 바이트 배열
     */
    fun processReceivedData(data: ByteArray) {
        try {
            // Does nothing before initialization or after disconnect, because the service is null
            // then. The full array length is always passed.
            woosimService?.processRcvData(data, data.size)
        } catch (e: Exception) {
            Log.e(TAG, "수신 데이터 처리 중 오류", e)
        }
    }
    
    /**
     * 수신 버퍼 클리어
     */
    fun clearReceiveBuffer() {
        try {
            // Also does nothing while woosimService is null.
            woosimService?.clearRcvBuffer()
        } catch (e: Exception) {
            Log.e(TAG, "수신 버퍼 클리어 중 오류", e)
        }
    }
    
    /**
     * Bitmap을 RGB 바이트 배열로 변환
     */
    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        val byteArray = ByteArray(width * height * 3) // RGB
        var index = 0
        
        for (pixel in pixels) {
            byteArray[index++] = ((pixel shr 16) and 0xFF).toByte() // R
            byteArray[index++] = ((pixel shr 8) and 0xFF).toByte()  // G
            byteArray[index++] = (pixel and 0xFF).toByte()          // B
        }
        
        return byteArray
    }
    
    /**
     * 이미지 타입 감지
     */
    private fun detectImageType(data: ByteArray): ImageType {
        // Anything shorter than 8 bytes is UNKNOWN, even a 3-byte array that starts like a JPEG.
        // Beyond that, at most the first four bytes are examined.
        if (data.size < 8) return ImageType.UNKNOWN
        
        // Checks run in order and the first match wins. The three signatures differ in their first
        // byte, so at most one can match.
        return when {
            // PNG: 89 50 4E 47
            data[0] == 0x89.toByte() && data[1] == 0x50.toByte() && 
            data[2] == 0x4E.toByte() && data[3] == 0x47.toByte() -> ImageType.PNG
            
            // JPEG: FF D8 FF
            data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() && 
            data[2] == 0xFF.toByte() -> ImageType.JPEG
            
            // BMP: 42 4D
            data[0] == 0x42.toByte() && data[1] == 0x4D.toByte() -> ImageType.BMP
            
            else -> ImageType.UNKNOWN
        }
    }
    
    /**
     * 지원하는 이미지 타입
     */
    enum class ImageType {
        /**
         * UNKNOWN reaches the unsupported-format branch of printImageFromUri, which returns false.
         */
        PNG, JPEG, BMP, UNKNOWN
    }
    
    /**
     * WoosimLib 텍스트 옵션
     */
    data class WoosimTextOptions(
        val alignment: Int = 0,      // 0=left, 1=center, 2=right
        val fontSize: Int = 1,       // 1=normal, 2=double
        val bold: Boolean = false,   // 볼드
        val underline: Boolean = false  // 언더라인
    )
}
