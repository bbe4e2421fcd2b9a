package ca.evratec.wlednativeandroid.suit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ca.evratec.wlednativeandroid.repository.DeviceRepository
import ca.evratec.wlednativeandroid.suit.review.EffectReviewStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class SuitViewModel @Inject constructor(
    deviceRepository: DeviceRepository,
) : ViewModel() {

    private val _mode = MutableStateFlow("stby")
    /** Current engine mode, as reported by SuitEngine. */
    val mode: StateFlow<String> = _mode

    private val _bpm = MutableStateFlow(0)
    /** Last BPM reported by the engine; 0 until the first beat. */
    val bpm: StateFlow<Int> = _bpm

    /** Mic level, state label and silence flag. */
    private val _mic = MutableStateFlow(Triple(0f, "LOW", true))
    val mic: StateFlow<Triple<Float, String, Boolean>> = _mic

    /** Motion level, state label and stillness flag. */
    private val _motion = MutableStateFlow(Triple(0f, "LOW", true))
    val motion: StateFlow<Triple<Float, String, Boolean>> = _motion
    private val _motionBpm = MutableStateFlow(Pair(0, 0f))
    val motionBpm: StateFlow<Pair<Int, Float>> = _motionBpm

    private val _pattern = MutableStateFlow(35)
    val pattern: StateFlow<Int> = _pattern

    private val _beatMeter = MutableStateFlow(Triple(0, false, 0L))
    val beatMeter: StateFlow<Triple<Int, Boolean, Long>> = _beatMeter

    private val _dropTs = MutableStateFlow(0L)
    val dropTs: StateFlow<Long> = _dropTs

    // Auto mode is on by default.
    private val _autoMode = MutableStateFlow(true)
    val autoMode: StateFlow<Boolean> = _autoMode

    val buddies: StateFlow<List<Buddy>> = combine(
        deviceRepository.allDevices,
        SuitAutoWatchdog.reachableAddresses,
        BuddyReattachManager.reconnecting,
    ) { devices, reachable, reconnecting ->
        devices
            .filter { !it.isHidden }
            .mapIndexed { i, d ->
                val alive = d.address in reachable
                Buddy(
                    macAddress = d.macAddress,
                    address = d.address,
                    name = d.customName.takeIf { it.isNotBlank() }
                        ?: d.originalName.takeIf { it.isNotBlank() }
                        ?: "Buddy ${i + 1}",
                    online = alive,
                    colorTag = i % 4,
                    // Pending = NOT alive AND actively retrying.
                    reconnecting = !alive && d.macAddress.uppercase() in reconnecting,
                )
            }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun wire() {
        // Each assignment replaces any callback set earlier, so only the last wired instance
        // receives updates.
        SuitEngine.uiOnMode = { m -> _mode.value = m }
        SuitEngine.uiOnBeat = { b -> _bpm.value = b }
        SuitEngine.uiOnBeatDetail = { b, s, isDown ->
            _bpm.value = b
            _beatMeter.value = Triple(s, isDown, System.currentTimeMillis())
        }
        SuitEngine.uiOnAudioLevel = { e, s, silent -> _mic.value = Triple(e, s, silent) }
        SuitEngine.uiOnMotionLevel = { l, s, still -> _motion.value = Triple(l, s, still) }
        SuitEngine.uiOnMotionBpm = { b, c -> _motionBpm.value = Pair(b, c) }
        SuitEngine.uiOnPatternChange = { id -> _pattern.value = id }
        SuitEngine.uiOnDrop = { ts -> _dropTs.value = ts }
        // This lambda reads the flow on each call, so the engine sees toggles without wire() being
        // called again.
        SuitEngine.autoDirectorEnabled = { _autoMode.value }
        SuitEngine.audioInputEnabled = true
        SuitEngine.motionInputEnabled = true
    }

    /** Turns auto mode on/off; turning it off immediately picks a
     *  random pattern from the current mode's category. */
    fun setAutoMode(auto: Boolean) {
        // Returning early keeps repeated calls with the same value from reshuffling the pattern.
        if (_autoMode.value == auto) return
        _autoMode.value = auto
        if (!auto) {
            // Engine mode "slow" maps to category "slowbeat"; any unknown mode falls back to
            // "stby".
            val cat = when (_mode.value) { "beat" -> "beat"; "slow" -> "slowbeat"; else -> "stby" }
            pickRandomInCategory(cat)?.let { SuitEngine.setPatternManual(it) }
        }
    }

    /** Switches to that mode's category; if already on it in manual
     *  mode, reshuffles (excluding the current pattern). */
    fun onModeTap(modeKey: String) {
        val cat = when (modeKey) { "beat" -> "beat"; "slow" -> "slowbeat"; else -> "stby" }
        val same = _mode.value == modeKey
        // The current pattern is excluded only when re-tapping the mode already showing in manual
        // mode. A tap in auto mode or on another mode may pick any pattern.
        val exclude = if (same && !_autoMode.value) _pattern.value else null
        // If the category is empty, auto mode and the pattern stay unchanged.
        pickRandomInCategory(cat, exclude)?.let {
            _autoMode.value = false
            SuitEngine.setPatternManual(it)
        }
    }

    /** Any manual pattern pick leaves auto mode. */
    fun onManualPick(id: Int) {
        _autoMode.value = false
        SuitEngine.setPatternManual(id)
    }

    /**
     * Falls back from active patterns except excludeId, to any active pattern, to any pattern in
     * the category. If only the current pattern is active, a reshuffle can return it again.
     * Returns null only when the category has no patterns.
     */
    private fun pickRandomInCategory(cat: String, excludeId: Int? = null): Int? {
        // Prefer active patterns other than the excluded one. Fall back
        // progressively if the filters empty out the pool.
        val strict = PATTERNS.filter {
            it.category == cat &&
                it.id != excludeId &&
                EffectReviewStore.isActive(it.id)
        }
        val active = PATTERNS.filter {
            it.category == cat && EffectReviewStore.isActive(it.id)
        }
        val anyInCat = PATTERNS.filter { it.category == cat }
        return strict.randomOrNull()?.id
            ?: active.randomOrNull()?.id
            ?: anyInCat.randomOrNull()?.id
    }
}
