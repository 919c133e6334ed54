package com.dratetia.smileprintauto.printer

/**
 * 프린터 상수 - printText의 alignment 값 (0 = 왼쪽, 1 = 가운데, 2 = 오른쪽)
 */
object PrinterConstants {
    object Alignment {
        const val Left = 0
    }
}
