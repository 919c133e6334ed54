package com.dratetia.smileprintauto

import android.graphics.Bitmap
import com.dratetia.smileprintauto.printer.WoosimLibPrinter
import kotlin.math.roundToInt

/**
 * 인쇄 품질 설정의 자동 폭 계산. 밀도별 기준 폭(점)에 calculateOptimalWidthScale의 비율을 곱한 폭을
 * 돌려주므로, 화면이 이 폭을 같은 기준 폭으로 나누면 그 비율이 된다.
 */
object ImageProcessor {
    fun calculateOptimalWidth(bitmap: Bitmap?, density: WoosimLibPrinter.ImageDensity): Int {
        val standardWidth = when (density) {
            WoosimLibPrinter.ImageDensity.LOW -> 384
            else -> 576
        }
        return (calculateOptimalWidthScale(bitmap, density) * standardWidth).roundToInt()
    }
}
