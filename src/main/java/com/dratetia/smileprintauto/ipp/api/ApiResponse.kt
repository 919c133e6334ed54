package com.dratetia.smileprintauto.ipp.api

/**
 * Generic API envelope: {success, data?, error?}.
 */
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null
)
