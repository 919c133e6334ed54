/*
 * Formats one byte as two lowercase hex digits, so -16 gives "f0".
 */
package com.dratetia.smileprintauto.fcm

private object DownloadByteFormatter : (Byte) -> CharSequence {
    override fun invoke(p1: Byte): CharSequence = "%02x".format(p1)
}
