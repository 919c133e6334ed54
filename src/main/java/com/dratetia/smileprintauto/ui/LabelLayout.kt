package com.dratetia.smileprintauto.ui

import android.content.Context

/** 라벨 인쇄 스타일 (BixolonPrinterManager.printImageLabel) */
enum class LabelStyle { STANDARD }

/** BIXOLON 라벨 한 장의 레이아웃: 인쇄 스타일 */
class LabelLayout(context: Context) {
    var style: LabelStyle = LabelStyle.STANDARD
}
