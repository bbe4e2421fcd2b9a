/*
 * A full-screen splash: the suit drawing centred on a black background, with a string resource as
 * its accessibility description.
 */
package ca.evratec.wlednativeandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.ui.theme.raveBlack

/** The launch splash: the suit art centred on the suit screen's black. */
@Composable
fun SplashContent() {
    Box(
        modifier = Modifier.fillMaxSize().background(raveBlack),
        contentAlignment = Alignment.Center
    ) {
        // The fixed 160 dp keeps the art the same size on every screen. The content description
        // lets screen readers announce the image.
        Image(
            painter = painterResource(R.drawable.rw_pixel_suit),
            contentDescription = stringResource(R.string.rw_pixel_suit_desc),
            modifier = Modifier.size(160.dp)
        )
    }
}
