/*
 * Unit tests of buildConvItems. Each case builds the commands of one sequence and checks the one
 * item they produce: its statusKind and statusText, or its checkResponse. Together they cover
 * which status wins when the steps disagree, the pending messages, and which command keeps the
 * tracker's raw reply.
 */
package com.renvonia.gateway

import org.junit.Assert.assertEquals
import org.junit.Test

/** buildConvItems's rules for a scenario's status and reply. */
class ConvItemsTest {
    /**
     * The id joins sequence, command and status, so two steps of one sequence stay distinct. Every
     * step goes to the same number with step index 0 and the same createdAt.
     */
    private fun cmd(seq: String, command: String, status: String, response: String? = null, label: String? = null) =
        SmsCommand("$seq-$command-$status", "8095550112", command, label, status, null, response, seq, 0,
            null, "2026-12-16T10:00:00.000Z", null, null)

    /**
     * single() fails the test unless the steps given form exactly one item.
     */
    private fun item(vararg steps: SmsCommand) = buildConvItems(steps.toList()).single().let { it.statusKind to it.statusText }

    @Test
    fun engineRepliesStatusChecksAndCancels() {
        // A failed step beats a success reply.
        assertEquals("fail" to "Falló ❌", item(cmd("a", Catalog.STOP, "sent", "Succeed"), cmd("a", Catalog.RESET, "failed")))
        // A success reply beats a speed reply.
        assertEquals("ok" to "✅ Motor restaurado", item(cmd("b", Catalog.RESUME, "sent", "success, speed below 20 km/h")))
        assertEquals("pending" to "⏳ Se apagará al reducir la velocidad", item(cmd("c", Catalog.STOP, "sent", "Please reduce speed")))
        assertEquals("pending" to "⏳ Apagando… (esperando)", item(cmd("d", Catalog.STOP, "sent")))
        // A cancel is pending.
        assertEquals("pending" to "Cancelado", item(cmd("e", Catalog.RESET, "sent"), cmd("e", Catalog.RESET, "canceled")))
        // Only a status check keeps the tracker's raw reply.
        assertEquals("GPS:OK", buildConvItems(listOf(cmd("f", Catalog.CHECK, "sent", "GPS:OK", "Revisar estado"))).single().checkResponse)
        assertEquals(null, buildConvItems(listOf(cmd("g", Catalog.RESET, "sent", "RESET OK"))).single().checkResponse)
    }
}
