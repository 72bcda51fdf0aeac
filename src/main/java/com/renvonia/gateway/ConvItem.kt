/*
 * One shown command entry with status, an optional time and an optional check reply.
 */
package com.renvonia.gateway

data class ConvItem(
    val key: String,
    val label: String,
    val statusText: String,
    val statusKind: String,
    val at: String?,
    val checkResponse: String?
)
