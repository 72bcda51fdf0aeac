package com.renvonia.gateway

/** Navegación simple por estado. */
sealed interface Screen {
    /**
     * Each screen is a state value; Conversation carries the number whose thread is shown.
     */
    data object Conversations : Screen
    data object NewMessage : Screen
    /** Hilo con un número. */
    data class Conversation(val number: String, val deviceName: String?) : Screen
    data object Server : Screen
}
