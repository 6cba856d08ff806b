/*
 * Holds the app's screen state as Compose snapshot state in one shared instance and runs three
 * background flows on a main-thread coroutine scope: chart-image analysis, forex news loading, and
 * a signal polling loop started by toggleTradeService. Polled signals pass through a processed-id
 * set, a 24-hour age limit, a direction check and the selected EA's allowed symbols before
 * executeTradeSequence turns them into orders through sendMT5Order. Scanner results with a clear
 * direction take the same order path through executeScannerAutoTrade. Every flow reports through
 * addLog into tradeLogs. loadCustomBackground restores persisted settings and processed ids from
 * AppRepository, and updateLicenseData adds or replaces EAs by name.
 */
package com.renvidor.myapplication

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvidor.myapplication.api.AnalyzeRequest
import com.renvidor.myapplication.api.AnalyzeResponse
import com.renvidor.myapplication.api.ApiService
import com.renvidor.myapplication.api.LicenseResponse
import com.renvidor.myapplication.api.MtApiService
import com.renvidor.myapplication.api.NewsItem
import com.renvidor.myapplication.api.ReadSignalRequest
import com.renvidor.myapplication.api.TradeSignal
import com.renvidor.myapplication.data.AppRepository
import com.renvidor.myapplication.models.ConfiguredSymbol
import com.renvidor.myapplication.models.EA
import com.renvidor.myapplication.models.LogEntry
import com.renvidor.myapplication.models.LogType
import com.renvidor.myapplication.ui.theme.ThemeConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel {
    companion object {
        /**
         * Created once when the companion initialises, so every caller shares the same state,
         * scope and API clients.
         */
        val INSTANCE = MainViewModel()
        val ALL_SYMBOLS = listOf("XAUUSD", "EURUSD", "GBPUSD", "USDJPY", "USDCAD")
    }

    /**
     * Set only from the TextToSpeech init callback after a SUCCESS status; until then speak does
     * nothing.
     */
    private var isTtsReady = false
    private var tts: TextToSpeech? = null

    /**
     * The non-null assertion throws during construction if ThemeConfig.map has no "WHITE" entry.
     */
    var themeColor by mutableStateOf(ThemeConfig.map["WHITE"]!!)
    var interfaceMode by mutableStateOf("card")

    val eas = mutableStateListOf<EA>()
    /**
     * pollSignals reads license key and allowed symbols from this EA; while it is null each poll
     * returns at once.
     */
    var selectedEA by mutableStateOf<EA?>(null)
    var isTradeServiceRunning by mutableStateOf(false)
    var neonBrightness by mutableFloatStateOf(1f)
    var hideHeroImage by mutableStateOf(false)
    /**
     * True while executeTradeSequence is placing orders, and reset on every exit path of that
     * method.
     */
    var isSignalActive by mutableStateOf(false)
    var showChartAnalyzer by mutableStateOf(false)

    // Scanner Per-Instance States
    var scannerImageBase64 by mutableStateOf<String?>(null)
    var scannerBitmap by mutableStateOf<Bitmap?>(null)
    var scannerResult by mutableStateOf<AnalyzeResponse?>(null)
    var selectedScannerSymbol by mutableStateOf("XAUUSD")
    /**
     * Kept as text for the input fields; analyzeChart parses it and falls back to 0.01 when it is
     * not a number.
     */
    var scannerLotSize by mutableStateOf("0.01")
    /**
     * Parsed as an integer in analyzeChart, falling back to 1.
     */
    var scannerNumTrades by mutableStateOf("1")
    var selectedScannerSession by mutableStateOf("ANY")
    var selectedScannerMode by mutableStateOf("DAY TRADE")
    var isAnalyzingChart by mutableStateOf(false)

    var showQuotesPage by mutableStateOf(false)
    var isLicenseModalOpen by mutableStateOf(false)

    val forexNews = mutableStateListOf<NewsItem>()
    var isFetchingNews by mutableStateOf(false)

    // Autopilot status banner
    var autoPilotStatus by mutableStateOf<String?>(null)

    // Background Mode
    var backgroundMode by mutableStateOf("robot")
    var customBgUri by mutableStateOf<String?>(null)
    var customBgIsVideo by mutableStateOf(false)

    /**
     * State is updated before persisting, so without a repository instance the choice lasts only
     * for this process.
     */
    fun setCustomBackground(uri: String, isVideo: Boolean) {
        customBgUri = uri
        customBgIsVideo = isVideo
        AppRepository.INSTANCE?.saveCustomBackground(uri, isVideo)
    }

    /**
     * Restoring processedSignalIds here lets pollSignals skip signals handled in an earlier run;
     * without a repository instance every field keeps its default.
     */
    fun loadCustomBackground() {
        AppRepository.INSTANCE?.let {
            customBgUri = it.getCustomBackgroundUri()
            customBgIsVideo = it.isCustomBackgroundVideo()
            backgroundMode = it.getBackgroundMode()
            processedSignalIds = it.getProcessedSignalIds()
            val savedTheme = it.getThemeName()
            // A saved theme name missing from the map falls back to WHITE instead of leaving the
            // field unset.
            themeColor = ThemeConfig.map[savedTheme] ?: ThemeConfig.map["WHITE"]!!
            interfaceMode = it.getInterfaceMode()
        }
    }

    /**
     * The raw string is stored even if decoding fails, so analyzeChart can still send it; the
     * previous bitmap then stays in place.
     */
    fun setScannerImage(base64: String) {
        scannerImageBase64 = base64
        try {
            // substringAfter returns the whole string when "base64," is absent, so both a data URL
            // and bare base64 text are accepted.
            val bytes = Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)
            scannerBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error decoding scanner image", e)
        }
    }

    /**
     * Does nothing without an image; clearing scannerResult first keeps an old result from showing
     * while the new request runs.
     */
    fun analyzeChart() {
        val base64 = scannerImageBase64 ?: return
        isAnalyzingChart = true
        scannerResult = null
        // MainScope dispatches on the main thread, so the state writes below happen there.
        viewModelScopeCompat.launch {
            try {
                Log.d("MainViewModel", "Analyzing chart: ${selectedScannerSymbol}, session: ${selectedScannerSession}")
                // Institutional analysis prompt
                val strictPrompt = "ACT AS INSTITUTIONAL TRADER. Analyze chart for ${selectedScannerSymbol}. " +
                        "Session: ${selectedScannerSession}. Mode: ${selectedScannerMode}. " +
                        "USE EVERY AVAILABLE STRATEGY AND INDICATOR (SMC, ICT, Price Action, RSI, MACD, Order Blocks, FVG, etc.). " +
                        "YOU MUST PROVIDE: 1. DIRECTION (BUY/SELL/NEUTRAL). " +
                        "2. CONFIDENCE (1-99 as integer). 3. ANALYSIS TEXT. " +
                        "Be very decisive. Avoid NEUTRAL if possible."
                
                val response = api.analyzeChart(
                    AnalyzeRequest(
                        imageData = base64,
                        symbol = selectedScannerSymbol,
                        task = "H1",
                        prompt = strictPrompt,
                        session = selectedScannerSession,
                        mode = selectedScannerMode
                    )
                )
                Log.d("MainViewModel", "Scanner Response: success=${response.success}, direction=${response.direction}")
                scannerResult = response

                // Only a successful BUY or SELL starts autopilot; NEUTRAL, null or a failed
                // response just leaves the result on screen.
                if (response.success && (response.direction == "BUY" || response.direction == "SELL")) {
                    // For example, a lot field of "abc" gives 0.01 and a trades field of "3" gives
                    // three orders.
                    val lot = scannerLotSize.toDoubleOrNull() ?: 0.01
                    val trades = scannerNumTrades.toIntOrNull() ?: 1
                    // Symbol and bot name are captured now, so edits made while orders are being
                    // sent do not change them.
                    val sym = selectedScannerSymbol
                    val botName = selectedEA?.name ?: "AI SCANNER"
                    val side = if (response.direction == "BUY") "Buy" else "Sell"
                    
                    autoPilotStatus = "AUTOPILOT · $sym $trades $side open — waiting for next signal"
                    
                    try {
                        AppRepository.INSTANCE?.sendNotification("🤖 AI SCANNER SIGNAL", "${response.direction} $sym · Confidence ${response.confidence}%")
                    } catch (e: Exception) { Log.e("MainViewModel", "Notification failed", e) }

                    // Auto-trade the scanner signal
                    viewModelScopeCompat.launch {
                        // Runs in its own coroutine so the finally block below clears
                        // isAnalyzingChart without waiting for the orders and their 500 ms pauses.
                        executeScannerAutoTrade(
                            response = response,
                            lot = lot,
                            count = trades,
                            sym = sym,
                            botName = botName
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Analysis failed", e)
                // The failure becomes a response with success false and the exception message in
                // its last field, so the screen shows the error through the same state.
                scannerResult = AnalyzeResponse(false, null, null, null, null, null, null, null, e.message)
            } finally {
                // Runs on success and failure alike, so the loading state cannot stay on.
                isAnalyzingChart = false
            }
        }
    }

    var isMTAccountConnected by mutableStateOf(false)

    val tradeLogs = mutableStateListOf<LogEntry>()
    /**
     * Grows with every handled or skipped signal and is saved through AppRepository; pollSignals
     * checks it before any other per-signal work.
     */
    private var processedSignalIds by mutableStateOf(setOf<Int>())

    /**
     * Both clients are built when the shared instance is constructed.
     */
    private val api = ApiService.create()
    private val mtApi = MtApiService.create()

    /**
     * Creates the engine at most once; US English is set inside the callback because the engine is
     * usable only after init reports success.
     */
    fun initTts(context: Context) {
        if (tts == null) {
            tts = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    tts?.language = Locale.US
                    isTtsReady = true
                }
            }
        }
    }

    fun speak(text: String) {
        if (isTtsReady) {
            // QUEUE_FLUSH drops any utterance still playing, so a new greeting cuts off the
            // previous one.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        }
    }

    /**
     * Resetting tts to null lets a later initTts build a fresh engine.
     */
    fun shutdownTts() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        isTtsReady = false
    }

    /**
     * Keyed by configured symbol name and cleared each time the service starts, so limits count
     * per session.
     */
    private val symbolTradeCounts = mutableMapOf<String, Int>()
    private var signalPollJob: Job? = null
    /**
     * MainScope uses a SupervisorJob, so a failing child coroutine does not cancel the polling
     * loop or other launches.
     */
    private val viewModelScopeCompat = MainScope()

    /**
     * Starting clears logs and per-symbol counts before polling, so each session shows only its
     * own activity and limits start at zero.
     */
    fun toggleTradeService() {
        isTradeServiceRunning = !isTradeServiceRunning
        if (isTradeServiceRunning) {
            tradeLogs.clear()
            symbolTradeCounts.clear()
            startSignalPolling()
        } else {
            stopSignalPolling()
        }
    }

    /**
     * If the removed EA was selected, the first remaining EA takes its place; emptying the list
     * also turns the trade service off.
     */
    fun removeEA(ea: EA) {
        eas.remove(ea)
        if (selectedEA?.id == ea.id) {
            selectedEA = eas.firstOrNull()
        }
        if (eas.isEmpty()) {
            isTradeServiceRunning = false
            stopSignalPolling()
        }
    }

    fun selectEA(ea: EA) {
        selectedEA = ea
        speak("hi user welcome to ${ea.name} where financial freedom wealth is made powered and hosted by orbitpilotfx")
    }

    /**
     * Only selectedEA receives the updated copy, and pollSignals reads allowedSymbols from it; the
     * list is also saved under the EA's name.
     */
    fun updateAllowedSymbols(symbols: List<ConfiguredSymbol>) {
        selectedEA?.let { ea ->
            selectedEA = ea.copy(allowedSymbols = symbols)
            AppRepository.INSTANCE?.saveAllowedSymbols(ea.name, symbols)
        }
    }

    /**
     * Keeps at most 100 entries by dropping the oldest after each add.
     */
    fun addLog(entry: LogEntry) {
        tradeLogs.add(entry)
        if (tradeLogs.size > 100) tradeLogs.removeAt(0)
    }

    /**
     * The list is replaced only when the response reports success; on failure or an exception the
     * previous news stays.
     */
    fun fetchForexNews() {
        isFetchingNews = true
        viewModelScopeCompat.launch {
            try {
                val response = api.getForexNews()
                if (response.success) {
                    forexNews.clear()
                    forexNews.addAll(response.news)
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Failed to fetch news", e)
            } finally {
                isFetchingNews = false
            }
        }
    }

    /**
     * Cancelling the previous job first keeps at most one loop running. The init sequence runs
     * once before the first poll.
     */
    private fun startSignalPolling() {
        signalPollJob?.cancel()
        signalPollJob = viewModelScopeCompat.launch {
            // Run Sniper Init Sequence
            runSniperInitSequence()
            
            // The flag is checked each round, so the loop also ends within one 5-second delay when
            // the flag is cleared without cancelling the job.
            while (isTradeServiceRunning) {
                try {
                    // A failed poll is logged and the loop continues with the next round.
                    pollSignals()
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Signal poll failed", e)
                }
                delay(5000) // Poll every 5 seconds
            }
        }
    }

    private fun stopSignalPolling() {
        signalPollJob?.cancel()
        signalPollJob = null
    }

    /**
     * The timestamp is taken once, so every line of the sequence shows the same time.
     */
    private suspend fun runSniperInitSequence() {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        addLog(LogEntry(">> Opening MT5", time, LogType.INFO))
        delay(400)
        addLog(LogEntry("# Initializing MT5", time, LogType.INFO))
        delay(400)
        addLog(LogEntry(">> Accepting Disclaimer.", time, LogType.INFO))
        delay(400)

        if (!isMTAccountConnected) {
            addLog(LogEntry(">> Please link account in Metatrader.", time, LogType.ERROR))
            // This return ends only the sequence; the caller still enters the polling loop.
            return
        }

        val initLines = listOf(
            ">> Logging in to MT5 Account.",
            ">> Chat Finished Loading.",
            ">> Checking all available assets.",
            ">> Viewing all available assets.",
            ">> Initializing."
        )

        for (line in initLines) {
            addLog(LogEntry(line, time, LogType.INFO))
            delay(400)
        }
    }

    /**
     * Needs a selected EA with a non-empty license key; the key both fetches the signals and marks
     * them read.
     */
    private suspend fun pollSignals() {
        val ea = selectedEA ?: return
        val key = ea.licenseKey
        if (key.isEmpty()) return

        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        Log.d("MainViewModel", "[OrbitPilot] Polling ${ea.name}...")

        try {
            val response = api.getSignals(key = key)
            if (!response.success) {
                Log.e("MainViewModel", "Signal poll API failed: success=false")
                addLog(LogEntry("!! API Error: Fetch failed", time, LogType.ERROR))
                return
            }
            if (response.signals.isEmpty()) {
                Log.d("MainViewModel", "No new signals from server")
                return
            }
            addLog(LogEntry(">> Received ${response.signals.size} signals from server", time, LogType.INFO))

            // Ids collected here are sent in one markSignalsRead call after the loop.
            val toMarkRead = mutableListOf<Int>()
            val nowMs = System.currentTimeMillis()

            for (signal in response.signals) {
                // Once the service stops mid-batch, the remaining signals are skipped and not
                // added to toMarkRead.
                if (!isTradeServiceRunning) continue
                
                val symName = signal.symbol?.uppercase() ?: "UNKNOWN"
                val dirName = signal.direction?.uppercase() ?: "NEUTRAL"
                Log.d("MainViewModel", "Processing signal: ${signal.id} - $symName $dirName")
                if (processedSignalIds.contains(signal.id)) {
                    Log.d("MainViewModel", "Signal ${signal.id} already processed locally")
                    continue
                }
                addLog(LogEntry(">> Detect Signal: $dirName $symName (#${signal.id})", time, LogType.INFO))
                
                // Expiry Check (24 hours); time is epoch seconds or "yyyy-MM-dd HH:mm:ss"
                val signalMs: Long = try {
                    val timeStr = signal.time
                    if (timeStr == null) {
                        nowMs
                    } else {
                        // A numeric string such as 1700000000 is read as seconds and multiplied by
                        // 1000; any other text is parsed in the device time zone, and text that
                        // fails to parse falls back to nowMs, giving a difference of 0, so the
                        // signal is not treated as expired.
                        timeStr.toLongOrNull()?.times(1000L)
                            ?: SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(timeStr)?.time
                            ?: nowMs
                    }
                } catch (e: Exception) {
                    Log.w("MainViewModel", "Could not parse signal time: ${signal.time}")
                    nowMs // default to no expiry
                }

                val diff = nowMs - signalMs
                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
                val twentyFourHours = 24 * 60 * 60 * 1000L
                
                // Expired ids are saved at once, so they are skipped on later polls even if
                // marking them read fails.
                if (diff > twentyFourHours) {
                    processedSignalIds = processedSignalIds + signal.id
                    AppRepository.INSTANCE?.saveProcessedSignalIds(processedSignalIds)
                    toMarkRead.add(signal.id)
                    addLog(LogEntry("!! Signal too old: $symName (#${signal.id})", time, LogType.ERROR))
                    continue
                }

                // Only BUY or SELL is traded; a signal with no direction or NEUTRAL is marked read.
                if (dirName != "BUY" && dirName != "SELL") {
                    addLog(LogEntry("!! Signal ignored: no direction for $symName", time, LogType.ERROR))
                    toMarkRead.add(signal.id)
                    continue
                }

                // Case-insensitive symbol check in either direction
                val symMatch = ea.allowedSymbols.find { config -> 
                    symName.contains(config.name.uppercase()) || config.name.uppercase().contains(symName)
                }
                
                if (symMatch != null) {
                    val configuredName = symMatch.name
                    Log.d("MainViewModel", "Symbol $symName matched with configured $configuredName")
                    // Counts are keyed by the configured name, so every signal variant that maps
                    // to one entry shares its limit.
                    val currentCount = symbolTradeCounts[configuredName] ?: 0
                    val assignedCount = symMatch.maxTrades

                    // With maxTrades 3 and a count of 0, three orders are attempted and the count
                    // becomes 3, so a later signal for the same symbol hits the limit until the
                    // service restarts; maxTrades 0 never trades.
                    if (currentCount < assignedCount) {
                        Log.d("MainViewModel", "Executing trade for $configuredName (Trade $currentCount/$assignedCount)")
                        // The id is recorded before the orders run, so the same signal is not
                        // traded again even if the sequence stops early.
                        processedSignalIds = processedSignalIds + signal.id
                        toMarkRead.add(signal.id)
                        // This call suspends through all its delays, so the rest of the batch and
                        // the next poll wait for it.
                        executeTradeSequence(signal, assignedCount, configuredName, ea.name, symMatch.lotSize)
                        symbolTradeCounts[configuredName] = currentCount + assignedCount
                    } else {
                        Log.d("MainViewModel", "Trade limit reached for $configuredName ($currentCount/$assignedCount)")
                        addLog(LogEntry("!! Limit reached for $configuredName ($currentCount/$assignedCount)", time, LogType.ERROR))
                        toMarkRead.add(signal.id)
                    }
                } else {
                    Log.d("MainViewModel", "Symbol $symName NOT allowed in settings for ${ea.name}")
                    addLog(LogEntry("!! Signal ignored: $symName is not in allowed list", time, LogType.ERROR))
                    toMarkRead.add(signal.id)
                }
            }

            if (toMarkRead.isNotEmpty()) {
                // If this call throws, the outer catch skips the merge and save below, so ids from
                // this batch are saved only where the expiry branch did it.
                api.markSignalsRead(
                    request = ReadSignalRequest(license = key, signalIds = toMarkRead)
                )
                processedSignalIds = processedSignalIds + toMarkRead
                AppRepository.INSTANCE?.saveProcessedSignalIds(processedSignalIds)
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error fetching signals", e)
        }
    }

    /**
     * Attempts max orders in turn; a stopped service or a failed order ends the sequence, while a
     * missing account link skips one attempt and continues.
     */
    private suspend fun executeTradeSequence(signal: TradeSignal, max: Int, sym: String, botName: String, userLot: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val dir = signal.direction?.uppercase() ?: "NEUTRAL"
        
        isSignalActive = true
        addLog(LogEntry(">> SIGNAL DETECTED: $dir $sym", time, LogType.INFO))
        delay(500)

        for (i in 1..max) {
            if (!isTradeServiceRunning) {
                isSignalActive = false
                return
            }
            addLog(LogEntry(">> Trade $i/$max: Accepting disclaimer...", time, LogType.INFO))
            delay(400)
            
            if (!isMTAccountConnected) {
                addLog(LogEntry("!! MT5 not linked. Trade skipped.", time, LogType.ERROR))
                continue
            }

            addLog(LogEntry(">> Linking account...", time, LogType.INFO))
            
            // Execute MT5 order
            val op = if (dir == "BUY") "Buy" else "Sell"
            // The EA's configured lot wins; only when it is not a number is the signal's
            // effectiveLot used.
            val vol = userLot.toDoubleOrNull() ?: signal.effectiveLot
            // A missing stop loss or take profit is sent as 0.0.
            val sl = signal.sl ?: 0.0
            val tp = signal.tp ?: 0.0
            
            val success = sendMT5Order(sym, op, vol, sl, tp, botName.uppercase(), "TRADE $i/$max")
            
            if (success) {
                delay(400)
                addLog(LogEntry(">> Selecting symbol $sym.", time, LogType.INFO))
                delay(500)
                addLog(LogEntry(">> $dir $sym.", time, LogType.TRADE))
                
                // Zero values are not logged, matching the 0.0 sent for missing levels.
                signal.tp?.let { if (it != 0.0) addLog(LogEntry(">> TP $it", time, LogType.SUCCESS)) }
                signal.sl?.let { if (it != 0.0) addLog(LogEntry(">> SL $it", time, LogType.ERROR)) }
            } else {
                isSignalActive = false
                return
            }
            delay(1000)
        }

        isSignalActive = false
    }

    /**
     * Unlike executeTradeSequence, this does not check the service flag or account link and
     * ignores each order's result, so a failed order does not stop the rest; a count of zero or
     * less sends nothing.
     */
    private suspend fun executeScannerAutoTrade(response: AnalyzeResponse, lot: Double, count: Int, sym: String, botName: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val direction = response.direction ?: return
        
        addLog(LogEntry(">> AI SCANNER SIGNAL: $direction $sym", time, LogType.INFO))
        
        repeat(count) { i ->
            val op = if (direction == "BUY") "Buy" else "Sell"
            val sl = response.sl ?: 0.0
            val tp = response.tp ?: 0.0
            
            sendMT5Order(sym, op, lot, sl, tp, "SCANNER: ${botName.uppercase()}", "AUTO-TRADE ${i+1}/$count")
            delay(500)
        }
    }

    /**
     * Returns true only when a token exists and the reply is non-empty text without "error";
     * callers use the result to decide whether to continue.
     */
    private suspend fun sendMT5Order(sym: String, op: String, vol: Double, sl: Double, tp: Double, comment: String, logPrefix: String): Boolean {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val token = AppRepository.INSTANCE?.getMTToken()
        
        if (token == null) {
            addLog(LogEntry("!! MT5 Error: No token found", time, LogType.ERROR))
            return false
        }

        return try {
            Log.d("MainViewModel", "MT5 Request [$logPrefix] -> Sym: $sym, Op: $op, Vol: $vol, SL: $sl, TP: $tp")
            addLog(LogEntry(".. Params: $op $sym @ Vol $vol", time, LogType.INFO))
            // The reply body is read as a string, and the check below judges success from that
            // text alone.
            val response = mtApi.orderSend(
                token = token,
                symbol = sym,
                operation = op,
                volume = vol,
                sl = sl,
                tp = tp,
                comment = comment
            ).string()
            Log.d("MainViewModel", "MT5 Response [$logPrefix] -> $response")
            
            // The match ignores case, so any reply containing "Error" or "ERROR" anywhere also
            // counts as a failure.
            if (response.contains("error", ignoreCase = true) || response.isEmpty()) {
                addLog(LogEntry("!! MT5 Error: $response", time, LogType.ERROR))
                false
            } else {
                addLog(LogEntry(">> $logPrefix SUCCESSFUL: $op $sym", time, LogType.SUCCESS))
                // Notify for signal trades; scanner auto-trades are skipped
                if (!logPrefix.startsWith("AUTO-TRADE")) {
                    try {
                        AppRepository.INSTANCE?.sendNotification("🎯 TRADE EXECUTED", "$op $sym · Vol: $vol · TP: $tp · SL: $sl")
                    } catch (e: Exception) { Log.e("MainViewModel", "Notification failed", e) }
                }
                true
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "MT5 Exception [$logPrefix]", e)
            addLog(LogEntry("!! $logPrefix FAILED: ${e.message}", time, LogType.ERROR))
            false
        }
    }

    /**
     * The EA id is the license key when one is given, otherwise expiresAt, otherwise a random
     * UUID.
     */
    fun updateLicenseData(response: LicenseResponse, licenseKey: String = "") {
        Log.d("MainViewModel", "Updating license data: ${response.effectiveBotName}")
        val newEA = EA(
            id = licenseKey.ifEmpty { response.expiresAt ?: UUID.randomUUID().toString() },
            name = response.effectiveBotName,
            logoUrl = response.effectiveLogoUrl,
            licenseKey = licenseKey,
            mentorName = response.effectiveMentorName,
            mentorImg = response.effectiveMentorLogo,
            symbols = response.effectiveSymbols,
            allowedSymbols = AppRepository.INSTANCE?.loadAllowedSymbols(response.effectiveBotName) ?: emptyList(),
            expired = response.status == "expired"
        )

        // Removing entries with the same name first means a reloaded license replaces its EA,
        // which moves to the end of the list.
        eas.removeAll { it.name == newEA.name }
        eas.add(newEA)
        
        // The new EA becomes selected when nothing was selected or when it replaces the selected
        // one, and the greeting is spoken in that case only.
        if (selectedEA == null || selectedEA?.name == newEA.name) {
            selectedEA = newEA
            speak("hi user welcome to ${newEA.name} where financial freedom wealth is made powered and hosted by orbitpilotfx")
        }
    }
}
