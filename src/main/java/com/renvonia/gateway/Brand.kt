package com.renvonia.gateway

import android.content.res.ColorStateList
import android.widget.Button

/** Paleta de marca. */
object Brand {
    /**
     * ARGB literals exceed Int range as Long, and toInt keeps the bits. For example, 0xFFFFFFFF
     * becomes -1, which is opaque white.
     */
    const val NAVY = 0xFF102331.toInt()
    const val INK = 0xFF17202A.toInt()
    const val GREEN = 0xFF16A085.toInt()     // primario
    const val BASE = 0xFFEEF3F6.toInt()
    const val PANEL = 0xFFFFFFFF.toInt()
    const val MUTED = 0xFF617083.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()

    /** Botón primario (relleno verde, texto blanco). */
    fun primary(b: Button) {
        // Tinting keeps the button's background shape and only recolours it.
        b.backgroundTintList = ColorStateList.valueOf(GREEN)
        b.setTextColor(WHITE)
    }

    /** Botón secundario (fondo blanco, texto verde). */
    fun outline(b: Button) {
        b.backgroundTintList = ColorStateList.valueOf(WHITE)
        b.setTextColor(GREEN)
    }
}
