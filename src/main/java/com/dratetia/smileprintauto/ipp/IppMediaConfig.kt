/*
 * Describes the paper sizes offered for a printer as an ordered list of entries plus the index of
 * the default one. The media-supported keyword list, the media-default keyword and the default
 * entry are derived from that list on every access. Companion factories build fixed presets: the
 * first three share the same three sizes, and system offers five office sizes, each defaulting to
 * index 0.
 */
package com.dratetia.smileprintauto.ipp

/**
 * defaultIndex must point inside entries; an empty list or an out-of-range index makes
 * mediaDefault and defaultEntry throw IndexOutOfBoundsException.
 */
data class IppMediaConfig(
    val entries: List<IppMediaEntry>,
    val defaultIndex: Int = 0,
) {
    /** media-supported 속성 값 리스트 */
    val mediaSupported: List<String> get() = entries.map { it.keyword }

    /** media-default 속성 값 (기본 용지) */
    val mediaDefault: String get() = entries[defaultIndex].keyword

    /** 기본 용지의 IppMediaEntry */
    val defaultEntry: IppMediaEntry get() = entries[defaultIndex]

    companion object {
        /**
         * Sizes are in hundredths of a millimetre, e.g. 4 in = 101.6 mm gives 10160.
         */
        fun woosim113(): IppMediaConfig = IppMediaConfig(
            entries = listOf(
                IppMediaEntry("na_index-4x6_4x6in", 10160, 15240),
                IppMediaEntry("na_index-5x7_5x7in", 12700, 17780),
                IppMediaEntry("iso_a5_148x210mm", 14800, 21000),
            ),
            defaultIndex = 0,
        )

        fun woosim80(): IppMediaConfig = IppMediaConfig(
            entries = listOf(
                IppMediaEntry("na_index-4x6_4x6in", 10160, 15240),
                IppMediaEntry("na_index-5x7_5x7in", 12700, 17780),
                IppMediaEntry("iso_a5_148x210mm", 14800, 21000),
            ),
            defaultIndex = 0,
        )

        fun bixolon(): IppMediaConfig = IppMediaConfig(
            entries = listOf(
                IppMediaEntry("na_index-4x6_4x6in", 10160, 15240),
                IppMediaEntry("na_index-5x7_5x7in", 12700, 17780),
                IppMediaEntry("iso_a5_148x210mm", 14800, 21000),
            ),
            defaultIndex = 0,
        )

        fun system(): IppMediaConfig = IppMediaConfig(
            entries = listOf(
                IppMediaEntry("iso_a4_210x297mm", 21000, 29700),
                IppMediaEntry("na_letter_8.5x11in", 21590, 27940),
                IppMediaEntry("iso_a5_148x210mm", 14800, 21000),
                IppMediaEntry("jis_b5_182x257mm", 18200, 25700),
                IppMediaEntry("na_legal_8.5x14in", 21590, 35560),
            ),
            defaultIndex = 0,
        )
    }
}
