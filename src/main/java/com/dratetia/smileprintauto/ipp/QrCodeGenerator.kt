package com.dratetia.smileprintauto.ipp

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Generates QR bitmaps from network IPv4 addresses.
 *
 * Conversion chain: IPv4 string -> "ipp://ip:port/ipp/print" -> BitMatrix -> Bitmap
 */
object QrCodeGenerator {

    /**
     * Generate an IPP URI string for the given IPv4 address.
     *
     * @param ip IPv4 address (e.g., "192.168.0.52")
     * @param port TCP port for the IPP service (default 8631)
     * @return IPP URI like "ipp://192.168.0.52:8631/ipp/print", or null if the
     *         IP is a placeholder value.
     */
    fun generateIppUri(ip: String, port: Int = IppConstants.SERVER_PORT): String? {
        // Reject placeholder values
        if (ip in INVALID_IPS) {
            return null
        }
        return "ipp://$ip:$port/ipp/print"
    }

    /**
     * Encode a string into a QR BitMatrix, using the given size as both
     * width and height hint.
     */
    fun generateQrBitMatrix(content: String, size: Int): BitMatrix {
        val writer = QRCodeWriter()
        // ZXing treats size as a minimum, so the matrix may come back larger. The bitmap therefore
        // takes its dimensions from the matrix.
        return writer.encode(content, BarcodeFormat.QR_CODE, size, size)
    }

    /**
     * Convert a BitMatrix to an ARGB_8888 Bitmap.
     *
     * Set bits (dark modules) map to opaque black (0xFF000000),
     * unset bits (light modules) map to opaque white (0xFFFFFFFF).
     */
    fun bitMatrixToBitmap(matrix: BitMatrix): Bitmap {
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                // BitMatrix is indexed (x, y) while pixels is row-major. For example, (3, 2) in a
                // 512-wide matrix lands at index 2 * 512 + 3 = 1027.
                pixels[y * width + x] = if (matrix[x, y]) {
                    BLACK
                } else {
                    WHITE
                }
            }
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Stride equals width because the rows sit back to back in pixels.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Full pipeline: IPv4 string -> QR Bitmap.
     *
     * @param ip IPv4 address to encode
     * @param size Desired width and height of the QR bitmap in pixels
     * @return QR bitmap, or null if the IP is a placeholder
     */
    fun generateQrBitmap(ip: String, size: Int = 512): Bitmap? {
        // Placeholders return here, before any encoding.
        val uri = generateIppUri(ip) ?: return null
        val matrix = generateQrBitMatrix(uri, size)
        return bitMatrixToBitmap(matrix)
    }

    /**
     * Network status sentinel values that must be treated as "no address".
     */
    private val INVALID_IPS: Set<String> = setOf(
        "",
        "연결 안 됨",
        "확인 불가",
        "0.0.0.0"
    )

    /**
     * 0xFF000000 exceeds Int.MAX_VALUE, so Kotlin types it as Long. toInt() keeps the low 32 bits,
     * which gives the (negative) ARGB int for opaque black.
     */
    private const val BLACK: Int = 0xFF000000.toInt()
    private const val WHITE: Int = 0xFFFFFFFF.toInt()
}
