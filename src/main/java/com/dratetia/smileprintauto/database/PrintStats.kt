/*
 * Plain holder pairing a total count with a print type and a print status.
 */
package com.dratetia.smileprintauto.database

data class PrintStats(
    val total: Int,
    val printType: String,
    val printStatus: String
)
