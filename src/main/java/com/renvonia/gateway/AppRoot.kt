/*
 * Compose interface for the gateway app. AppRoot keeps one AppModel and shows either the login
 * form or the screen on top of the model's back stack. Every screen is built on Page, reads the
 * model's state (commands, devices, loading, serverActive) and calls its methods to log in,
 * refresh, navigate and send. Conversation lists and thread items are derived from m.commands and
 * recomputed only when that list changes. A send starts in ActionMenu, which turns a catalog
 * choice into a label and SMS steps. It then goes through sendTo, which adds the device whose SIM
 * is the target number.
 */
package com.renvonia.gateway

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The brand palette is wrapped as Compose colors once, so the screens and the Material color
 * scheme below share the same values.
 */
private val Navy = Color(Brand.NAVY)
private val Ink = Color(Brand.INK)
private val Green = Color(Brand.GREEN)
private val Base = Color(Brand.BASE)
private val Panel = Color(Brand.PANEL)
private val Muted = Color(Brand.MUTED)
private val White = Color(Brand.WHITE)

/** Raíz de la interfaz: login, o la pantalla en la cima de la pila de AppModel. */
@Composable
fun AppRoot(context: Context) {
    // remember keeps one AppModel for as long as AppRoot stays in the composition; a new
    // composition, as after the activity is recreated, builds a new model.
    val m = remember { AppModel(context) }
    // The queue that the SnackbarHost at the bottom of the Box draws from.
    val snacks = remember { SnackbarHostState() }
    // showSnackbar suspends until the message is dismissed or times out, so snack, and with it
    // this effect, stays alive for the whole time the message is on screen.
    m.snack?.let { s ->
        // Cleared once shown; a new message replaces the one on screen.
        LaunchedEffect(s) { snacks.showSnackbar(s); m.snack = null }
    }
    // At the root the key is left to the system, which closes the app.
    BackHandler(m.loggedIn && m.backStack.size > 1) { m.back() }
    // Maps the brand colors onto Material roles, so buttons (primary), cards and dialogs (surface)
    // and default text pick them up without per-call colors.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Green, onPrimary = White, secondary = Navy, background = Base,
            surface = Panel, onSurface = Ink, onSurfaceVariant = Muted
        )
    ) {
        Box(Modifier.fillMaxSize().background(Base)) {
            // Login is shown whenever loggedIn is false, whatever the back stack still holds, so
            // logging out needs no navigation to reach it.
            if (!m.loggedIn) Login(m, context)
            else when (val s = m.current()) {
                // A Conversation entry carries its number and device name, so the thread screen
                // takes them from the stack entry, not from other model state.
                Screen.Conversations -> Conversations(m)
                is Screen.Conversation -> Thread(m, s)
                Screen.NewMessage -> NewMessage(m)
                Screen.Server -> Server(m, context)
            }
            // Drawn last in the Box, so snackbars sit above whichever screen is shown, login
            // included.
            SnackbarHost(snacks, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/** Barra de marca, progreso mientras corre una llamada, y el cuerpo de la pantalla. */
@Composable
private fun Page(
    m: AppModel, title: String, sub: String? = null,
    actions: @Composable RowScope.() -> Unit = {}, body: @Composable ColumnScope.() -> Unit
) {
    // The bar comes first, then the optional progress line, then the body with weight(1f), so the
    // body fills the remaining height and can hold weighted children such as a LazyColumn.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(Navy).padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This is the same condition as AppRoot's BackHandler, so the on-screen arrow and the
            // system back key agree on when going back is possible.
            if (m.loggedIn && m.backStack.size > 1) IconButton({ m.back() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = White)
            }
            // weight(1f) makes the titles take the free width and pushes the action buttons to the
            // right end.
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(title, color = White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // A null or blank subtitle is left out entirely, so no empty second line is drawn.
                if (!sub.isNullOrBlank()) Text(sub, color = White.copy(alpha = 0.7f), fontSize = 13.sp)
            }
            actions()
        }
        if (m.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Green)
        // The body runs in ColumnScope, so screens can give their own children Modifier.weight
        // inside it.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), content = body
        )
    }
}

@Composable
private fun BarButton(text: String, onClick: () -> Unit) =
    TextButton(onClick) { Text(text, color = White) }

/**
 * password takes precedence over phone: with both set, the text is masked and the password
 * keyboard is used.
 */
@Composable
private fun Field(label: String, value: String, password: Boolean = false, phone: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else if (phone) KeyboardType.Phone else KeyboardType.Text
        )
    )

@Composable
private fun Login(m: AppModel, ctx: Context) {
    // The server and user fields start from Prefs, and rememberSaveable keeps typed values across
    // recreation. The password always starts empty and this screen does not write it to Prefs.
    var server by rememberSaveable { mutableStateOf(Prefs.baseUrl(ctx)) }
    var user by rememberSaveable { mutableStateOf(Prefs.authUser(ctx)) }
    var pass by rememberSaveable { mutableStateOf("") }
    Page(m, "Pasarela SMS", "Consola de comandos para rastreadores") {
        Field("Servidor", server) { server = it }
        Field("Usuario", user) { user = it }
        Field("Contraseña", pass, password = true) { pass = it }
        // The typed server address is stored in Prefs before m.login runs. The button is disabled
        // while a call is in progress, so a second tap cannot start another login.
        Button({ Prefs.setBaseUrl(ctx, server); m.login(user, pass) }, Modifier.fillMaxWidth(), enabled = !m.loading) {
            Text("Entrar")
        }
    }
}

@Composable
private fun Conversations(m: AppModel) {
    // LaunchedEffect(Unit) runs each time this screen enters the composition, as when coming back
    // from a thread, so the list reloads then.
    LaunchedEffect(Unit) { m.refresh() }
    // Rebuilt only when m.commands is replaced by a new list, not on every recomposition.
    val convs = remember(m.commands) { buildConversations(m.commands) }
    Page(m, "Conversaciones", m.userName, actions = {
        BarButton("Actualizar") { m.refresh() }
        BarButton("Salir") { m.logout() }
    }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ m.navigate(Screen.NewMessage) }, Modifier.weight(1f)) { Text("Nuevo mensaje") }
            OutlinedButton({ m.navigate(Screen.Server) }, Modifier.weight(1f)) { Text("Servidor") }
        }
        // Hidden while loading, so the empty message does not flash before the first refresh
        // answers.
        if (convs.isEmpty() && !m.loading) Text("Sin conversaciones todavía", color = Muted)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The list is keyed by number. LazyColumn requires unique keys, so buildConversations
            // must give each number only once.
            items(convs, key = { it.number }) { c ->
                Card(
                    Modifier.fillMaxWidth().clickable { m.navigate(Screen.Conversation(c.number, c.deviceName)) },
                    colors = CardDefaults.cardColors(containerColor = Panel)
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The device name is the title when known, otherwise the bare number.
                            // The number then appears as a second line only when a name took its
                            // place.
                            Text(c.deviceName ?: c.number, Modifier.weight(1f), color = Ink, fontWeight = FontWeight.SemiBold)
                            Text(fmtTime(c.lastAt), color = Muted, fontSize = 12.sp)
                        }
                        if (c.deviceName != null) Text(c.number, color = Muted, fontSize = 12.sp)
                        Row {
                            Text(c.lastText, Modifier.weight(1f), color = Ink, fontSize = 14.sp)
                            Text("${c.count}", color = Green, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/** Envía una acción a un número; deviceId es el del dispositivo cuya sim es ese número. */
private fun AppModel.sendTo(number: String, label: String, steps: List<String>): Device? {
    // The match is exact against the trimmed number: " 8095550112" finds a device whose sim is
    // 8095550112, but "+18095550112" does not. Without a match, sendAction gets a null device id.
    // The device is returned so callers can show its name.
    val dev = devices.firstOrNull { it.sim == number.trim() }
    sendAction(number, dev?.id, label, steps)
    return dev
}

/** Botón que abre el catálogo de acciones; ACTIVATE y CHANGE_PLATFORM piden una plataforma. */
@Composable
private fun ActionMenu(onSend: (label: String, steps: List<String>) -> Unit) {
    // The dialog has two stages. It starts with action null, listing the catalog, and moves to the
    // platform list once a non-simple action is stored.
    var open by remember { mutableStateOf(false) }
    var action by remember { mutableStateOf<Catalog.Action?>(null) }
    // Resets both flags, so the next time the dialog opens it starts again at the catalog.
    val close = { open = false; action = null }
    Button({ open = true }, Modifier.fillMaxWidth()) { Text("Enviar acción") }
    // While closed, only the button is composed and the dialog is not in the composition at all.
    if (!open) return
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("Cancelar") } },
        title = { Text(action?.let { "${it.label}: plataforma" } ?: "Acción") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val a = action
                // A SIMPLE action sends its fixed steps at once. Any other kind is stored in
                // action, and the dialog recomposes with the platform list and a title naming the
                // action.
                if (a == null) Catalog.ACTIONS.forEach { x ->
                    TextButton({ if (x.kind == Catalog.Kind.SIMPLE) { close(); onSend(x.label, x.steps) } else action = x }) {
                        Text(x.label)
                    }
                } else Catalog.PLATFORMS.forEach { p ->
                    TextButton({
                        // close() only changes state, and a was read before it, so the send below
                        // still sees the chosen action.
                        close()
                        // ACTIVATE sends the steps Catalog.activation builds for the platform. Any
                        // other non-simple kind sends the platform's server as its single step.
                        // The label becomes "<action label>: <platform name>".
                        val steps = if (a.kind == Catalog.Kind.ACTIVATE) Catalog.activation(p) else listOf(p.server)
                        onSend("${a.label}: ${p.name}", steps)
                    }) { Text(p.name) }
                }
            }
        }
    )
}

@Composable
private fun Thread(m: AppModel, s: Screen.Conversation) {
    // Only commands whose toNumber equals the thread's number exactly. The items are rebuilt when
    // the command list or the number changes.
    val items = remember(m.commands, s.number) { buildConvItems(m.commands.filter { it.toNumber == s.number }) }
    Page(m, s.deviceName ?: s.number, if (s.deviceName != null) s.number else null, actions = {
        BarButton("Actualizar") { m.refresh() }
    }) {
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(items, key = { it.key }) { i ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Panel)) {
                    Column(Modifier.padding(12.dp)) {
                        Row {
                            Text(i.label, Modifier.weight(1f), color = Ink, fontWeight = FontWeight.SemiBold)
                            Text(fmtTime(i.at), color = Muted, fontSize = 12.sp)
                        }
                        // "ok" is green and "fail" takes the theme's error color. Any other kind,
                        // such as "pending", is muted.
                        val kind = when (i.statusKind) {
                            "ok" -> Green
                            "fail" -> MaterialTheme.colorScheme.error
                            else -> Muted
                        }
                        Text(i.statusText, color = kind, fontWeight = FontWeight.Medium)
                        // checkResponse is set only for a status check (see ConvItemsTest), so
                        // only that reply is shown raw, in monospace.
                        i.checkResponse?.let { r ->
                            Text(r, Modifier.fillMaxWidth().background(Base).padding(8.dp), color = Ink, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        // The list above has weight(1f), so this menu stays at the bottom of the page however long
        // the thread is.
        ActionMenu { label, steps -> m.sendTo(s.number, label, steps) }
    }
}

@Composable
private fun NewMessage(m: AppModel) {
    var number by rememberSaveable { mutableStateOf("") }
    Page(m, "Nuevo mensaje", "Elige un dispositivo o escribe un número") {
        Field("Número", number, phone = true) { number = it }
        LazyColumn(Modifier.weight(1f)) {
            // Only devices with a SIM are listed, which is why sim!! below cannot meet null.
            items(m.devices.filter { it.sim != null }, key = { it.id }) { d ->
                Row(Modifier.fillMaxWidth().clickable { number = d.sim!! }, verticalAlignment = Alignment.CenterVertically) {
                    // The button is checked when the trimmed typed number equals the device's SIM.
                    // Its onClick is null, so taps go to the row's clickable, which fills the
                    // field.
                    RadioButton(number.trim() == d.sim, null)
                    Column { Text(d.name, color = Ink); Text(d.sim!!, color = Muted, fontSize = 12.sp) }
                }
            }
        }
        // back() removes this form before the thread is pushed, so going back from the thread
        // returns to the conversation list and not to the form.
        ActionMenu { label, steps ->
            val dev = m.sendTo(number, label, steps)
            // Then the thread of that number takes this screen's place.
            if (number.isNotBlank()) { m.back(); m.navigate(Screen.Conversation(number.trim(), dev?.name)) }
        }
    }
}

@Composable
private fun Server(m: AppModel, ctx: Context) {
    // The phone's name defaults to the device model reported by Build.MODEL.
    var name by rememberSaveable { mutableStateOf(Build.MODEL.orEmpty()) }
    var pass by rememberSaveable { mutableStateOf("") }
    var numero by rememberSaveable { mutableStateOf(Prefs.numeroVigilancia(ctx)) }
    // Plain remember, not saveable: the status line is read once, then again only through
    // Actualizar or after saving a number.
    var estado by remember { mutableStateOf(Vigilante.estado(ctx)) }
    // The password field is cleared only when the claim succeeds, so a wrong password can be
    // corrected in place.
    val claim = { m.claimServer(pass, name) { ok -> if (ok) pass = "" } }
    // The claim goes ahead once the dialog closes; without SEND_SMS the service reports each send's error.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { claim() }
    Page(m, "Servidor de mensajes", actions = { BarButton("Actualizar") { estado = Vigilante.estado(ctx) } }) {
        // serverActive switches between the release button and the claim form.
        if (m.serverActive) {
            Text("Este teléfono es el servidor de mensajes.", color = Green, fontWeight = FontWeight.SemiBold)
            OutlinedButton({ m.releaseServer() }, Modifier.fillMaxWidth()) { Text("Dejar de ser el servidor") }
        } else {
            Field("Nombre del teléfono", name) { name = it }
            Field("Contraseña de la pasarela", pass, password = true) { pass = it }
            Button({
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is
                // requested only there.
                val perms = listOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS) +
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
                val missing = perms.filter { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                // Only permissions not yet granted are requested. When none are missing, the claim
                // runs at once without opening the system dialog.
                if (missing.isEmpty()) claim() else ask.launch(missing.toTypedArray())
            }, Modifier.fillMaxWidth(), enabled = !m.loading) { Text("Usar este teléfono como servidor") }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("Vigilante", color = Ink, fontWeight = FontWeight.SemiBold)
        Field("Número al que avisar", numero, phone = true) { numero = it }
        // Stores the number, then rereads the watcher's status, so the text below reflects the new
        // number.
        OutlinedButton({ Prefs.setNumeroVigilancia(ctx, numero); estado = Vigilante.estado(ctx) }, Modifier.fillMaxWidth()) {
            Text("Guardar número")
        }
        Text(estado, color = Muted)
    }
}
