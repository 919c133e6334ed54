/*
 * Room type converters that store the PromptType, ExtractionMode and AnalysisStatus enums as their
 * constant names and turn those names back into constants when rows are read.
 */
package com.dratetia.smileprintauto.database

import androidx.room.TypeConverter
import com.dratetia.smileprintauto.database.entity.AnalysisStatus
import com.dratetia.smileprintauto.database.entity.ExtractionMode
import com.dratetia.smileprintauto.database.entity.PromptType

/**
 * 비디오 분석 시스템을 위한 Room TypeConverters
 */
class VideoAnalysisConverters {

    /**
     * PromptType을 String으로 변환
     */
    @TypeConverter
    fun fromPromptType(value: PromptType): String {
        // The name is stored rather than the ordinal, so reordering constants leaves saved rows
        // readable, but renaming a constant does not.
        return value.name
    }

    /**
     * String을 PromptType으로 변환
     */
    @TypeConverter
    fun toPromptType(value: String): PromptType {
        // valueOf throws IllegalArgumentException when the stored text matches no constant. For
        // example, a row saved under a name that was later removed can no longer be read.
        return PromptType.valueOf(value)
    }

    /**
     * ExtractionMode를 String으로 변환
     */
    @TypeConverter
    fun fromExtractionMode(value: ExtractionMode): String {
        return value.name
    }

    /**
     * String을 ExtractionMode로 변환
     */
    @TypeConverter
    fun toExtractionMode(value: String): ExtractionMode {
        // Matching is exact and case-sensitive, so only text written by fromExtractionMode reads
        // back.
        return ExtractionMode.valueOf(value)
    }

    /**
     * AnalysisStatus를 String으로 변환
     */
    @TypeConverter
    fun fromAnalysisStatus(value: AnalysisStatus): String {
        return value.name
    }

    /**
     * String을 AnalysisStatus로 변환
     */
    @TypeConverter
    fun toAnalysisStatus(value: String): AnalysisStatus {
        // Same exact-name lookup as the other two readers, so an unknown status string fails the
        // whole query instead of yielding null.
        return AnalysisStatus.valueOf(value)
    }
}
