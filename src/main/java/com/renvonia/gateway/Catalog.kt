/*
 * Holds the fixed command strings and the menu of actions built from them. SIMPLE actions carry
 * their own steps. ACTIVATE and CHANGE_PLATFORM are declared with an empty step list. activation()
 * builds a full sequence for a chosen Platform by placing its server command after the fixed setup
 * commands.
 */
package com.renvonia.gateway

/**
 * Catálogo de acciones y plataformas. Editar acá cambia las pantallas de la pasarela.
 */
object Catalog {
    /**
     * Each server string is a complete command line that activation() inserts unchanged as its
     * fourth step.
     */
    val PLATFORMS = listOf(
        Platform("Nexo Track", "adminip123456 203.0.113.10 5002"),
        Platform("Baanool", "dns123456 tracker.baanool.net 8090"),
        Platform("Navixy EU", "adminip123456 217.23.132.215 47750"),
        Platform("Navixy USA", "adminip123456 13.52.37.2 47750")
    )

    const val CHECK = "check123456"
    const val RESUME = "resume123456"
    const val MONITOR = "monitor123456"
    const val RESET = "reset123456"
    const val STOP = "stop123456"

    /**
     * These are the same two steps that activation() ends with, offered here as an action of their
     * own.
     */
    val FIXGPRS = listOf("GPRS123456", "Fix010s***n123456")

    enum class Kind { ACTIVATE, CHANGE_PLATFORM, SIMPLE }
    data class Action(val label: String, val kind: Kind, val steps: List<String> = emptyList())

    data class Platform(val name: String, val server: String)

    fun activation(p: Platform) = listOf(
        "begin123456",
        "adminip123456",
        "APN123456 orangenet.com.do",
        p.server,
        "GPRS123456",
        "Fix010s***n123456"
    )

    val ACTIONS = listOf(
        Action("Activar GPS", Kind.ACTIVATE),
        Action("Cambiar de plataforma", Kind.CHANGE_PLATFORM),
        Action("Fix + GPRS", Kind.SIMPLE, FIXGPRS),
        Action("Revisar estado", Kind.SIMPLE, listOf(CHECK)),
        Action("Apagar motor", Kind.SIMPLE, listOf(STOP)),
        Action("Restaurar motor", Kind.SIMPLE, listOf(RESUME)),
        Action("Reiniciar", Kind.SIMPLE, listOf(RESET)),
        Action("Micrófono", Kind.SIMPLE, listOf(MONITOR))
    )

    /**
     * An item counts as a status check if its label contains "estado" in any case, or if its
     * command starts with "check" (this test is case-sensitive). A null value never matches, so
     * isCheck(null, "check123456") is still true.
     */
    fun isCheck(label: String?, command: String?) =
        (label?.contains("estado", ignoreCase = true) == true) ||
            (command?.startsWith("check") == true)
}
