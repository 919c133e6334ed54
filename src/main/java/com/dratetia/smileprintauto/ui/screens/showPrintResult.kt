/*
 * Reports a print outcome with a short toast plus a log entry, logging success at debug level and
 * failure at error level.
 */
package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast

// 인쇄 결과 알림
internal suspend fun showPrintResult(success: Boolean, context: Context) =
  if (success) {
    Toast.makeText(context, "인쇄가 완료되었습니다", Toast.LENGTH_SHORT).show()
    Log.d("CameraScreen", "✅ 시스템 프린터 자동 인쇄 성공")
  } else {
    Toast.makeText(context, "인쇄 실패 - 프린터에 연결할 수 없습니다", Toast.LENGTH_SHORT).show()
    Log.e("CameraScreen", "❌ 시스템 프린터 인쇄 실패")
  }
