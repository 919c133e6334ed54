package com.dratetia.smileprintauto.fcm

// 바이트를 두 자리 소문자 16진수 문자열로 변환
internal object HashByteFormatter : (Byte) -> CharSequence {
    /**
     * Java formatting treats a negative byte as unsigned, so -1 becomes "ff" and 10 becomes "0a".
     * Two digits per byte keep joined hex fixed-width: byte 5 gives "05", not "5".
     */
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
