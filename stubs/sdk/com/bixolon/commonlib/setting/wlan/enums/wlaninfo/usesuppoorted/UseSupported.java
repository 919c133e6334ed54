// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.setting.wlan.enums.wlaninfo.usesuppoorted;

/** A setting of the printer's Wi-Fi block, carried as the one byte the printer stores for it. */
public final class UseSupported {
    private final byte value;

    private UseSupported(byte value) {
        this.value = value;
    }

    public static UseSupported getFromByte(byte value) {
        return new UseSupported(value);
    }

    public byte getByteValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UseSupported && (((UseSupported) o).value == value);
    }

    @Override
    public int hashCode() {
        return value;
    }
}
