package com.renvonia.gateway

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Color de la barra de estado.
        window.statusBarColor = 0xFF0A2233.toInt()
        // Al ABRIR el gateway: si es gateway y el usuario lo tenía ENCENDIDO,
        // re-arranca GatewayService.
        if (Prefs.isGateway(this) && Prefs.isRunning(this)) {
            // This uses the same condition as KeepAliveWorker, so opening the app restores a
            // service left on without waiting for the periodic job.
            GatewayService.start(this)
        }
        setContent { AppRoot(applicationContext) }
    }
}
