package com.dratetia.smileprintauto.printer

import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Bluetooth socket setup, paper width selection, disconnecting, and the
// sending of commands and text to the printer.
class WoosimLibPrinter {
    
    companion object {
        private const val TAG = "WoosimLibPrinter"
        private const val PRINT_DELAY = 50L // 명령 전송 후 대기 시간
        
        // 용지폭별 이미지 크기 설정
        private const val IMAGE_WIDTH_113MM_PIXELS = 800 // 113mm = 800px (고품질)
        private const val IMAGE_WIDTH_80MM_PIXELS = 640  // 80mm = 640px (고품질)
        private const val DEFAULT_IMAGE_WIDTH_PIXELS = 800 // 기본값: 고품질
        
        private const val PAPER_WIDTH_113MM = 113
        private const val PAPER_WIDTH_80MM = 80
    }
    
    private var bluetoothSocket: BluetoothSocket? = null
    private var isInitialized: Boolean = false
    private var outputStream: OutputStream? = null
    
    // 고급 이미지 처리기 인스턴스
    private val advancedProcessor = AdvancedImageProcessor()
    
    // 용지폭 설정
    internal var currentPaperWidth: PaperWidth = PaperWidth.WIDTH_113MM
    
    // 용지폭에 따른 최대 이미지 폭 반환
    private fun getMaxImageWidthPixels(): Int {
        return currentPaperWidth.widthPixels
    }
    
    fun setBluetoothSocket(socket: BluetoothSocket): Boolean {
        return try {
            bluetoothSocket = socket
            outputStream = socket.outputStream
            isInitialized = false // 소켓이 바뀌면 재초기화가 필요
            Log.d(TAG, "Bluetooth socket set for WoosimLib printer")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set Bluetooth socket", e)
            false
        }
    }
    
    /**
     * 용지폭 설정
     */
    fun setPaperWidth(paperWidth: PaperWidth) {
        currentPaperWidth = paperWidth
        Log.d(TAG, "Paper width set to: ${paperWidth.displayName} (${paperWidth.widthPixels}px)")
    }
    
    /**
     * mm 값으로 용지폭 설정
     */
    fun setPaperWidth(widthMm: Int) {
        currentPaperWidth = PaperWidth.fromWidthMm(widthMm)
        Log.d(TAG, "Paper width set to: ${currentPaperWidth.displayName} (${currentPaperWidth.widthPixels}px)")
    }
    
    fun disconnect() {
        try {
            outputStream?.let { stream ->
                try {
                    // Flushing before close sends any buffered bytes that are still waiting.
                    stream.flush()
                    stream.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Error closing output stream: ${e.message}")
                }
            }
            
            bluetoothSocket?.let { socket ->
                try {
                    socket.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Error closing bluetooth socket: ${e.message}")
                }
            }
            
            outputStream = null
            bluetoothSocket = null
            isInitialized = false
            
            Log.d(TAG, "WoosimLib printer disconnected")
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting WoosimLib printer", e)
        } finally {
            // The fields are cleared even if logging in the try block throws, so a later
            // setBluetoothSocket always starts from an uninitialized state.
            outputStream = null
            bluetoothSocket = null
            isInitialized = false
        }
    }
    
    /**
     * ESC @ (27, 64) restores the printer's power-on settings, which clears any alignment, size or
     * bold left from earlier text.
     */
    suspend fun initializePrinter(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Initializing printer for 113mm paper...")
            
            // Initialize printer with ESC @
            sendCommand(byteArrayOf(27, 64))
            delay(800) // 초기화 대기
            
            isInitialized = true
            Log.d(TAG, "Printer initialized successfully for 113mm width")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize printer", e)
            false
        }
    }
    
    
    /**
     * Returns false when no stream is set. Only IOException is caught, so other exceptions reach
     * the caller. Every call waits PRINT_DELAY after flushing, so a bold line in printText costs
     * six sends, at least 300 ms.
     */
    internal suspend fun sendCommand(command: ByteArray): Boolean = withContext(Dispatchers.IO) {
        try {
            outputStream?.let { stream ->
                stream.write(command)
                stream.flush()
                delay(PRINT_DELAY)
                Log.d(TAG, "Command sent: ${command.size} bytes")
                true
            } ?: false
        } catch (e: IOException) {
            Log.e(TAG, "Failed to send command", e)
            false
        }
    }
    
    
    /**
     * Alignment and size stay set on the printer after this returns, because only bold is reset.
     * Each call sends them again before its text.
     */
    suspend fun printText(text: String, alignment: Int = 0, textSize: Int = 0, bold: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        try {
            // Returning here means no command has reached the printer for this call.
            if (!ensureInitialized()) return@withContext false
            
            Log.d(TAG, "Printing text (113mm optimized): $text")
            
            // Set alignment (ESC a n)
            val alignCmd = when (alignment) {
                1 -> byteArrayOf(27, 97, 1)
                2 -> byteArrayOf(27, 97, 2)
                else -> byteArrayOf(27, 97, 0)
            }
            sendCommand(alignCmd)
            
            // Set text size (ESC ! n)
            val sizeCmd = when (textSize) {
                // ESC ! bits: 16 doubles height, 32 doubles width, and 48 sets both. Any other
                // textSize clears them.
                1 -> byteArrayOf(27, 33, 32)
                2 -> byteArrayOf(27, 33, 16)
                3 -> byteArrayOf(27, 33, 48)
                else -> byteArrayOf(27, 33, 0)
            }
            sendCommand(sizeCmd)
            
            // Set bold
            if (bold) {
                sendCommand(byteArrayOf(27, 69, 1))
            }
            
            // 한글 인코딩: EUC-KR/CP949를 우선 사용
            val textBytes = try {
                when {
                    // ASCII only - 영어만 있는 경우
                    text.all { it.code < 128 } -> {
                        Log.d(TAG, "Using ASCII encoding for: $text")
                        text.toByteArray(Charsets.US_ASCII)
                    }
                    // 한글 포함 - 여러 인코딩 시도
                    else -> {
                        Log.d(TAG, "Trying multiple encodings for Korean text: $text")
                        
                        // 1. EUC-KR을 가장 먼저 시도
                        try {
                            // String.toByteArray replaces characters the charset cannot map rather
                            // than throwing, so the CP949 and UTF-8 branches are reached only when
                            // Charset.forName rejects the charset name.
                            val eucKrBytes = text.toByteArray(Charset.forName("EUC-KR"))
                            Log.d(TAG, "Successfully encoded with EUC-KR: ${eucKrBytes.size} bytes")
                            eucKrBytes
                        } catch (e: Exception) {
                            Log.w(TAG, "EUC-KR encoding failed", e)
                            // 2. CP949 시도
                            try {
                                val cp949Bytes = text.toByteArray(Charset.forName("CP949"))
                                Log.d(TAG, "Successfully encoded with CP949: ${cp949Bytes.size} bytes")
                                cp949Bytes
                            } catch (e2: Exception) {
                                Log.w(TAG, "CP949 encoding failed", e2)
                                // 3. UTF-8 fallback
                                text.toByteArray(Charsets.UTF_8)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "All encoding attempts failed, using system default", e)
                text.toByteArray(Charsets.UTF_8)
            }
            sendCommand(textBytes)
            
            // New line
            sendCommand(byteArrayOf(10))
            
            // Reset bold
            if (bold) {
                // Bold is turned off after the line feed, so the whole line prints bold and the
                // next line does not.
                sendCommand(byteArrayOf(27, 69, 0))
            }
            
            Log.d(TAG, "Text printed successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to print text", e)
            false
        }
    }
    
}
