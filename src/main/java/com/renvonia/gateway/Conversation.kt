/*
 * Summary of one number's thread: optional device name, last message, time and count.
 */
package com.renvonia.gateway

data class Conversation(
    val number: String,
    val deviceName: String?,
    val lastText: String,
    val lastAt: String?,
    val count: Int
)
