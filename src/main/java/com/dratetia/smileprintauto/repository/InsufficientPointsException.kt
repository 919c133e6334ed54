/*
 * Exception type carrying only a message, which is passed straight to Exception.
 */
package com.dratetia.smileprintauto.repository

class InsufficientPointsException(
    message: String
) : Exception(message)
