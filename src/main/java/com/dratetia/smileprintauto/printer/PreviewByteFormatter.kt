/*
 * A private function object that writes a byte as two uppercase hex digits, padding 5 to 05 and
 * mapping -128 to 80.
 */
package com.dratetia.smileprintauto.printer

private object PreviewByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return "%02X".format(value)
    }
}
