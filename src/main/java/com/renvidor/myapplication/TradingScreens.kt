package com.renvidor.myapplication

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.renvidor.myapplication.models.LogType
import kotlinx.coroutines.launch

@Composable
internal fun MainActivity.AccountScreen() {
    var login by remember { mutableStateOf(repository.getSavedMTLogin()) }
    var password by remember { mutableStateOf(repository.getSavedMTPass()) }
    var server by remember { mutableStateOf(repository.getSavedMTServer()) }
    val account by repository.mtAccount.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(login, { login = it }, label = { Text("Login") })
        OutlinedTextField(password, { password = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(server, { server = it }, label = { Text("Server") })
        Button({ lifecycleScope.launch { connectToMetaTrader(this@AccountScreen, login, password, server) } }) { Text("Connect") }
        account?.let { Text("Linked: ${it.name} · Balance ${it.balance} ${it.currency}") }
    }
}

@Composable
internal fun MainActivity.DashboardScreen(hasOverlayPermission: MutableState<Boolean>, currentScreen: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!mainViewModel.hideHeroImage) Image(painterResource(R.drawable.robot), "Hero robot", Modifier.height(96.dp))
        Text(mainViewModel.selectedEA?.name ?: "No bot selected", style = MaterialTheme.typography.titleMedium)
        Text(if (mainViewModel.isMTAccountConnected) "MT5 linked" else "MT5 not linked")
        Button({
            mainViewModel.toggleTradeService()
            toggleFloatingBot(mainViewModel.isTradeServiceRunning, hasOverlayPermission, currentScreen)
        }) { Text(if (mainViewModel.isTradeServiceRunning) "Stop" else "Start") }
        if (!hasOverlayPermission.value) Text("Allow drawing over other apps to see the floating bot.")
        if (mainViewModel.isSignalActive) Text("● SIGNAL ACTIVE", color = Color(0xFF00E676))
        AutoPilotBanner()
        LazyColumn {
            items(mainViewModel.tradeLogs) { entry ->
                val color = when (entry.type) {
                    LogType.INFO -> Color.LightGray
                    LogType.TRADE -> Color.Cyan
                    LogType.SUCCESS -> Color(0xFF00E676)
                    LogType.ERROR -> Color(0xFFFF5252)
                }
                Text("${entry.time}  ${entry.message}", color = color)
            }
        }
    }
}

@Composable
internal fun MainActivity.AutoPilotBanner() {
    mainViewModel.autoPilotStatus?.let { Text(it, color = Color(0xFFFFC107)) }
}
