package ca.evratec.wlednativeandroid.suit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.ui.theme.neonMagenta
import ca.evratec.wlednativeandroid.ui.theme.raveTextHi

/**
 * Capture-free composable lambdas used by the suit control screen.
 */
internal object ComposableSingletonsSuitControlScreenKt {

    /** Title text. */
    val titleText: @Composable () -> Unit = {
        Text(
            text = "ravewear",
            color = raveTextHi,
            fontWeight = FontWeight.Black,
            letterSpacing = 4.sp,
        )
    }

    /** Menu icon. */
    val menuIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Menu,
            contentDescription = stringResource(R.string.rw_menu),
            tint = neonMagenta,
        )
    }
}
