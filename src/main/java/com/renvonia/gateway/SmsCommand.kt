package com.renvonia.gateway

/**
 * One SMS step of a sequence, as Api.listCommands reads it. label, error, response, sequenceId,
 * deviceName and the times may be null; the other fields are always set.
 */
data class SmsCommand(
    val id: String,
    val toNumber: String,
    val command: String,
    val label: String?,
    val status: String,
    val error: String?,
    val response: String?,
    val sequenceId: String?,
    val stepIndex: Int,
    val deviceName: String?,
    val createdAt: String?,
    val sentAt: String?,
    val respondedAt: String?
)
