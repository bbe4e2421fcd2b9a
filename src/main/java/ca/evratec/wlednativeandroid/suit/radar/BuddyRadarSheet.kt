/*
 * Shows nearby BLE peers in a bottom sheet, both as dots on a radar and as a list of rows.
 * BuddyRadarSheet runs a BuddyRadar scan while it is shown and loads the saved devices once into a
 * map from MAC suffix to address. On every frame it re-reads BuddyRadar.snapshot(), tags each peer
 * FOREIGN, KNOWN_OFFLINE or ONLINE using that map and SuitAutoWatchdog.reachableAddresses, and
 * sorts the peers by status ordinal, then distance. The same sorted list feeds RadarCanvas and
 * BuddyDistanceRow, so a foreign peer's index picks the same cycled colour in both.
 */
package ca.evratec.wlednativeandroid.suit.radar

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.suit.SuitAutoWatchdog
import ca.evratec.wlednativeandroid.ui.theme.neonCyan
import ca.evratec.wlednativeandroid.ui.theme.neonMagenta
import ca.evratec.wlednativeandroid.ui.theme.neonPink
import ca.evratec.wlednativeandroid.ui.theme.neonPurple
import ca.evratec.wlednativeandroid.ui.theme.raveBlack
import ca.evratec.wlednativeandroid.ui.theme.raveBlackSoft
import ca.evratec.wlednativeandroid.ui.theme.raveGreyLight
import ca.evratec.wlednativeandroid.ui.theme.raveTextHi
import ca.evratec.wlednativeandroid.ui.theme.raveTextLo
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Radar UI for nearby BLE peers. Auto-enables BT scanning on open,
 * releases it on dismiss.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun BuddyRadarSheet(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Holds the latest frame timestamp in nanoseconds. It is read only as a remember key, so it
    // forces the snapshot to be recomputed once per frame.
    var tick by remember { mutableStateOf(0L) }

    // Frame tick — re-reads the radar snapshot every frame
    LaunchedEffect(Unit) {
        // withFrameNanos suspends until the next frame, so this loop updates once per frame. It
        // ends only when the effect leaves the composition.
        while (true) {
            withFrameNanos { tick = it }
        }
    }

    // Run a BT scan for the duration of the sheet.
    DisposableEffect(Unit) {
        // The Unit key makes start run once when the sheet enters the composition. The paired stop
        // runs when the sheet leaves, so scanning lasts exactly as long as the sheet.
        BuddyRadar.start(ctx)
        onDispose { BuddyRadar.stop() }
    }

    // Saved suffix -> that device's address.
    var knownSuffixes by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    LaunchedEffect(Unit) {
        // The repository comes from the RadarDeps entry point on the application context, because
        // a composable cannot take injected fields.
        val repo = EntryPointAccessors.fromApplication(ctx.applicationContext, RadarDeps::class.java)
            .deviceRepository()
        // first() takes only the current list. Devices saved or removed while the sheet is open do
        // not change the map until it is opened again.
        val devices = repo.allDevices.first()
        knownSuffixes = devices.mapNotNull {
            // Last 6 hex digits of each saved device's MAC.
            val macKey = it.macAddress.lowercase().replace(":", "").replace("-", "")
            val suffix = macKey.takeLast(6)
            suffix.takeIf { s -> s.length == 6 }?.let { s -> s to it.address }
        }.toMap()
    }

    val reachable by SuitAutoWatchdog.reachableAddresses.collectAsStateWithLifecycle()
    // Recomputed when the frame tick, the suffix map or the reachable set changes. After
    // classifying, it sorts by BuddyStatus ordinal and then by ascending distance.
    val snapshot = remember(tick, knownSuffixes, reachable) {
        // A peer counts as known when the last 6 hex digits of either its
        // BLE name or its MAC match a saved device.
        BuddyRadar.snapshot().map { buddy ->
            val nameKey = buddy.name.lowercase().replace(":", "").replace("-", "")
            val macKey = buddy.macAddress.lowercase().replace(":", "").replace("-", "")
            val nameSuffix = nameKey.takeLast(6)
            val macSuffix = macKey.takeLast(6)
            val known = nameSuffix in knownSuffixes || macSuffix in knownSuffixes
            // When both suffixes match, the name suffix's address wins the reachability check,
            // because the ?: lookup tries the name first. A peer is ONLINE only if that saved
            // address is in the watchdog's reachable set.
            val status = when {
                !known -> BuddyStatus.FOREIGN
                (knownSuffixes[nameSuffix] ?: knownSuffixes[macSuffix]) in reachable -> BuddyStatus.ONLINE
                else -> BuddyStatus.KNOWN_OFFLINE
            }
            ClassifiedBuddy(buddy, status)
        }.sortedWith(compareBy<ClassifiedBuddy>({ it.status.ordinal }, { it.buddy.distanceMeters }))
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = raveBlackSoft,
        contentColor = raveTextHi,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.rw_radar_title),
                color = neonMagenta, fontSize = 12.sp,
                fontWeight = FontWeight.Black, letterSpacing = 4.sp)
            Text(stringResource(R.string.rw_radar_intro),
                color = raveTextLo, fontSize = 12.sp, lineHeight = 16.sp)

            RadarCanvas(snapshot,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f))

            // With no peers, the empty message replaces the list, but the rings are still drawn.
            if (snapshot.isEmpty()) {
                Text(stringResource(R.string.rw_radar_empty),
                    color = raveTextLo, fontSize = 12.sp)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The index is passed so that the foreign colour cycle matches the dot drawn
                    // at the same position on the radar.
                    snapshot.forEachIndexed { i, c -> BuddyDistanceRow(i, c) }
                }
            }
        }
    }
}

@Composable
private fun BuddyDistanceRow(idx: Int, c: ClassifiedBuddy) {
    val b = c.buddy
    val status = c.status
    val colour = when (status) {
        BuddyStatus.ONLINE -> neonCyan                          // friendly + online
        BuddyStatus.KNOWN_OFFLINE -> neonMagenta                // friendly, just not on right now
        // Foreign peers cycle through the four RADAR_COLORS by index at half alpha. For example,
        // index 5 gives 5 % 4 = 1, which is neonPurple.
        BuddyStatus.FOREIGN -> RADAR_COLORS[idx % RADAR_COLORS.size].copy(alpha = 0.5f)
    }
    val statusLabel = when (status) {
        BuddyStatus.ONLINE -> stringResource(R.string.rw_radar_status_online)
        BuddyStatus.KNOWN_OFFLINE -> stringResource(R.string.rw_radar_status_known)
        BuddyStatus.FOREIGN -> stringResource(R.string.rw_radar_status_foreign)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(raveBlack)
            .border(1.dp, colour.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier.size(22.dp).clip(RoundedCornerShape(50)).background(colour),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = b.name.take(1).uppercase(),
                color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Black,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(b.name, color = raveTextHi, fontSize = 13.sp, fontWeight = FontWeight.Black)
            // Always show MAC + RSSI for every class. Status label sits
            // ahead of the BT-level info.
            Text(
                "$statusLabel  ·  ${b.macAddress}  ·  ${b.rssi} dBm",
                color = raveTextLo, fontSize = 10.sp, letterSpacing = 1.sp,
            )
        }
        // Right side: computed distance
        Text(
            formatDistance(b.distanceMeters),
            color = colour, fontSize = 14.sp, fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
    }
}

@Composable
private fun formatDistance(m: Double): String = when {
    // 3.456 shows as "3.5" and 42.7 as "43". Anything at 100 m or more shows the "far" string.
    // String.format uses the default locale, so the decimal separator follows the device.
    m < 10.0 -> stringResource(R.string.rw_radar_dist_meters_fmt, "%.1f".format(m))
    m < 100.0 -> stringResource(R.string.rw_radar_dist_meters_fmt, "%.0f".format(m))
    else -> stringResource(R.string.rw_radar_dist_far)
}

/** Four neon dot colours for foreign peers, cycled by list index. */
private val RADAR_COLORS = listOf(neonMagenta, neonPurple, neonPink, neonCyan)

// Fixed distance ring set, in meters. Maps to display radius via a fixed
// linear scale — 20m fills the whole canvas, peers further out clamp to
// the outer ring.
private val RING_METERS = listOf(2.0, 5.0, 10.0, 20.0)
/**
 * 20.0 m, the distance that maps onto the outer ring.
 */
private val MAX_METERS = RING_METERS.last()

@Composable
private fun RadarCanvas(
    classified: List<ClassifiedBuddy>,
    modifier: Modifier,
) {
    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The 20 px margin keeps the outer ring and the 24 px dot halos near it from being cut off
        // at the canvas edge.
        val maxR = min(cx, cy) - 20f

        val gridColor = raveGreyLight.copy(alpha = 0.35f)
        // A new Paint is built on every draw pass. Its values are in pixels, like the rest of the
        // canvas.
        val labelPaint = Paint().apply {
            color = android.graphics.Color.argb(160, 200, 200, 220)
            textSize = 22f
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }

        // Concentric distance rings, drawn from the inside out.
        for (ringMeters in RING_METERS) {
            // The scale is linear: with maxR = 500 px, the rings fall at 50, 125, 250 and 500 px.
            val r = (maxR * (ringMeters / MAX_METERS)).toFloat()
            drawCircle(gridColor, radius = r, center = Offset(cx, cy), style = Stroke(width = 1.5f))
            // Text label at 12 o'clock on each ring.
            drawContext.canvas.nativeCanvas.drawText(
                "${ringMeters.toInt()} m",
                cx + 6f,
                cy - r + 6f,
                labelPaint,
            )
        }

        // Place buddies at angles spaced evenly. Angle is just visual — we
        // can't get bearing from BLE RSSI. Distance maps linearly onto the
        // radius, clamped between 6% of the radius and the outer ring.
        val n = classified.size
        // Peers reuse the same index-based colour rule as the list rows, at a slightly higher
        // alpha for foreign dots.
        classified.forEachIndexed { i, c ->
            val b = c.buddy
            val colour = when (c.status) {
                BuddyStatus.ONLINE -> neonCyan
                BuddyStatus.KNOWN_OFFLINE -> neonMagenta
                BuddyStatus.FOREIGN -> RADAR_COLORS[i % RADAR_COLORS.size].copy(alpha = 0.55f)
            }
            // Angle 0 is 12 o'clock, and because x uses sin and y subtracts cos, angles run
            // clockwise. With n = 4, i = 1 gives π/2, which puts the dot at 3 o'clock. A single
            // peer sits at 12 o'clock.
            val angle = if (n <= 1) 0.0 else (2.0 * Math.PI * i / n)
            // 0.5 m gives 0.025, which is raised to 0.06. 35 m gives 1.75, which is capped at 1.0
            // on the outer ring. Negative distances also clamp to 0.06.
            val clamped = (b.distanceMeters / MAX_METERS)
                .coerceIn(0.06, 1.0)   // never collapse onto the chip
            val r = maxR * clamped.toFloat()
            val x = cx + sin(angle).toFloat() * r
            val y = cy - cos(angle).toFloat() * r
            // A faint 24 px halo is drawn first, then the solid 11 px core on top of it.
            drawCircle(colour.copy(alpha = 0.22f), radius = 24f, center = Offset(x, y))
            drawCircle(colour, radius = 11f, center = Offset(x, y))
        }
        // The player (centre chip).
        drawCircle(neonMagenta.copy(alpha = 0.3f), radius = 16f, center = Offset(cx, cy))
        // The centre chip is drawn last, so it stays above any peer dot clamped near it.
        drawCircle(neonMagenta, radius = 7f, center = Offset(cx, cy))
    }
}
