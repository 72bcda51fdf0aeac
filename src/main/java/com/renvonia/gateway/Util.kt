package com.renvonia.gateway

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun fmtTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        val d = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(iso.substring(0, 19).replace("T", " "))!!
        SimpleDateFormat("dd/MM HH:mm", Locale.US).format(d)
    } catch (e: Exception) { "" }
}

/** Resumen de UN comando (secuencia): tipo de estado y texto a mostrar. */
private fun summarize(steps: List<SmsCommand>): Pair<String, String> {
    val st = steps.map { it.status }
    return when {
        // Order matters: any failed step beats a cancel, and a cancel beats an all-sent sequence.
        // A canceled sequence is reported as "pending", not "fail".
        st.any { it == "failed" } -> "fail" to "Falló ❌"
        st.any { it == "canceled" } -> "pending" to "Cancelado"
        st.count { it == "sent" } == steps.size -> "ok" to "Aplicado ✅"
        else -> "pending" to "Enviando ${st.count { it == "sent" }}/${steps.size} ⏳"
    }
}

/** Agrupa los comandos de un contacto en ESCENARIOS (uno por secuencia) y refina
 *  el estado de los cortes/restauraciones con el texto-respuesta del rastreador. */
fun buildConvItems(list: List<SmsCommand>): List<ConvItem> {
    // Agrupa por sequenceId (no por categoría): dos corte de motor seguidos
    // son dos escenarios distintos, no uno solo mezclado.
    val groups = linkedMapOf<String, MutableList<SmsCommand>>()
    // Sorts by the raw createdAt string, so the order is chronological only while timestamps share
    // one format. Missing timestamps sort first.
    for (c in list.sortedBy { it.createdAt ?: "" }) {
        // Commands without a sequenceId each become their own scenario, keyed by id.
        groups.getOrPut(c.sequenceId ?: "single-${c.id}") { mutableListOf() }.add(c)
    }
    return groups.map { (seq, steps) ->
        val label = steps.firstOrNull { !it.label.isNullOrBlank() }?.label ?: steps.first().command
        // Declared var because cut and restore sequences overwrite both values below.
        var (st, txt) = summarize(steps)
        val headCmd = (steps.first().command ?: "").lowercase()
        val isCheck = Catalog.isCheck(label, steps.firstOrNull()?.command)
        val isCut = headCmd.startsWith("stop")
        val isRestore = headCmd.startsWith("resume")
        if (isCut || isRestore) {
            // Respuesta del rastreador manda sobre "todos los pasos enviados =
            // listo": el comando pudo salir perfecto y aun así no tener efecto
            // hasta que baje la velocidad.
            val resp = steps.firstOrNull { !it.response.isNullOrBlank() }?.response ?: ""
            val spd = Regex("speed|km/?h|less than|reduce|reduz|velocidad|slow", RegexOption.IGNORE_CASE).containsMatchIn(resp)
            val ok = Regex("succe|success|hfyd", RegexOption.IGNORE_CASE).containsMatchIn(resp)
            txt = when {
                // Checked in this order: a failed step beats any reply, and a success reply beats
                // a speed reply that mentions both.
                steps.any { it.status == "failed" } -> { st = "fail"; "Falló ❌" }
                ok -> { st = "ok"; if (isCut) "✅ Motor apagado" else "✅ Motor restaurado" }
                spd -> { st = "pending"; "⏳ Se apagará al reducir la velocidad" }
                steps.all { it.status == "sent" } -> {
                    st = "pending"
                    if (isCut) "⏳ Apagando… (esperando)" else "⏳ Restaurando… (esperando)"
                }
                else -> txt
            }
        }
        // Respuesta cruda del rastreador: solo se conserva en un chequeo (hay
        // que interpretarla para saber si hubo respuesta o quedó muda); en los
        // demás comandos el texto-resumen ya basta.
        val response = if (isCheck) steps.firstOrNull { !it.response.isNullOrBlank() }?.response else null
        // The item time is the newest step's createdAt, so a scenario moves when a later step
        // arrives.
        ConvItem(seq, label, txt, st, steps.maxByOrNull { it.createdAt ?: "" }?.createdAt, response)
    }.sortedBy { it.at ?: "" }
}

fun buildConversations(cmds: List<SmsCommand>): List<Conversation> =
    cmds.groupBy { it.toNumber }.map { (num, list) ->
        val name = list.firstOrNull { !it.deviceName.isNullOrBlank() }?.deviceName
        val items = buildConvItems(list)
        val last = items.lastOrNull()
        // Items are sorted oldest first, so the last one is the newest scenario.
        val summary = if (last != null) "${last.label} · ${last.statusText}" else ""
        Conversation(num, name, summary, last?.at ?: list.maxByOrNull { it.createdAt ?: "" }?.createdAt, list.size)
    }.sortedByDescending { it.lastAt ?: "" }
