/*
 * Declares an enum with exactly two extraction modes, NORMAL and DETAILED.
 */
package com.dratetia.smileprintauto.database.entity

/**
 * Extraction mode
 */
enum class ExtractionMode {
    NORMAL,
    DETAILED
}
