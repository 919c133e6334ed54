package com.dratetia.smileprintauto.ui.screens

import android.content.Context
import android.widget.Toast

// 시스템 프린터가 설정되지 않았을 때
internal suspend fun showPrinterIpNotSet(context: Context) {
  // Toast needs a Looper thread, so call this from the main dispatcher.
  Toast.makeText(context, "시스템 프린터 IP가 설정되지 않았습니다", Toast.LENGTH_SHORT).show()
}
