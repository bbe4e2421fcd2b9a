/*
 * Builds the app's Material 3 theme. The theme composable reads the user's choice from a Hilt
 * ViewModel, resolves it to light or dark, and wraps the content in MaterialTheme with a scheme
 * filled from Android colour resources. The two scheme builders are composables because
 * colorResource reads the current resources during composition. Roles not passed to
 * lightColorScheme or darkColorScheme keep that function's Material defaults.
 */
package ca.evratec.wlednativeandroid.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.colorResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ca.evratec.wlednativeandroid.R
import ca.evratec.wlednativeandroid.repository.ThemeSetting

/** The app's Material theme, light or dark as [ThemeViewModel] says, in the `md_theme_*` colours. */
@Composable
fun RavewearTheme(
    viewModel: ThemeViewModel = hiltViewModel(),
    content: @Composable () -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection below STARTED. A new setting recomposes this
    // function with the new value.
    val theme by viewModel.theme.collectAsStateWithLifecycle()
    // System defers to isSystemInDarkTheme, which reads the current configuration's night mode,
    // while Light and Dark override it. For example, Dark on a phone in light mode still yields
    // dark = true.
    val dark = when (theme) {
        ThemeSetting.System -> isSystemInDarkTheme()
        ThemeSetting.Light -> false
        ThemeSetting.Dark -> true
    }
    // Only the chosen scheme is built, so only that mode's resources are read on each composition.
    MaterialTheme(colorScheme = if (dark) darkScheme() else lightScheme(), content = content)
}

/**
 * Maps each light-mode role, from primary through outline, to the resource named md_theme_light_
 * plus that role, read with colorResource in the current configuration.
 */
@Composable
private fun lightScheme() = lightColorScheme(
    primary = colorResource(R.color.md_theme_light_primary),
    onPrimary = colorResource(R.color.md_theme_light_onPrimary),
    primaryContainer = colorResource(R.color.md_theme_light_primaryContainer),
    onPrimaryContainer = colorResource(R.color.md_theme_light_onPrimaryContainer),
    inversePrimary = colorResource(R.color.md_theme_light_inversePrimary),
    secondary = colorResource(R.color.md_theme_light_secondary),
    onSecondary = colorResource(R.color.md_theme_light_onSecondary),
    secondaryContainer = colorResource(R.color.md_theme_light_secondaryContainer),
    onSecondaryContainer = colorResource(R.color.md_theme_light_onSecondaryContainer),
    tertiary = colorResource(R.color.md_theme_light_tertiary),
    onTertiary = colorResource(R.color.md_theme_light_onTertiary),
    tertiaryContainer = colorResource(R.color.md_theme_light_tertiaryContainer),
    onTertiaryContainer = colorResource(R.color.md_theme_light_onTertiaryContainer),
    background = colorResource(R.color.md_theme_light_background),
    onBackground = colorResource(R.color.md_theme_light_onBackground),
    surface = colorResource(R.color.md_theme_light_surface),
    onSurface = colorResource(R.color.md_theme_light_onSurface),
    surfaceVariant = colorResource(R.color.md_theme_light_surfaceVariant),
    onSurfaceVariant = colorResource(R.color.md_theme_light_onSurfaceVariant),
    inverseSurface = colorResource(R.color.md_theme_light_inverseSurface),
    inverseOnSurface = colorResource(R.color.md_theme_light_inverseOnSurface),
    error = colorResource(R.color.md_theme_light_error),
    onError = colorResource(R.color.md_theme_light_onError),
    errorContainer = colorResource(R.color.md_theme_light_errorContainer),
    onErrorContainer = colorResource(R.color.md_theme_light_onErrorContainer),
    outline = colorResource(R.color.md_theme_light_outline),
)

/**
 * Does the same mapping role for role, but from the md_theme_dark_ resources and into
 * darkColorScheme, whose defaults for unlisted roles are the dark ones.
 */
@Composable
private fun darkScheme() = darkColorScheme(
    primary = colorResource(R.color.md_theme_dark_primary),
    onPrimary = colorResource(R.color.md_theme_dark_onPrimary),
    primaryContainer = colorResource(R.color.md_theme_dark_primaryContainer),
    onPrimaryContainer = colorResource(R.color.md_theme_dark_onPrimaryContainer),
    inversePrimary = colorResource(R.color.md_theme_dark_inversePrimary),
    secondary = colorResource(R.color.md_theme_dark_secondary),
    onSecondary = colorResource(R.color.md_theme_dark_onSecondary),
    secondaryContainer = colorResource(R.color.md_theme_dark_secondaryContainer),
    onSecondaryContainer = colorResource(R.color.md_theme_dark_onSecondaryContainer),
    tertiary = colorResource(R.color.md_theme_dark_tertiary),
    onTertiary = colorResource(R.color.md_theme_dark_onTertiary),
    tertiaryContainer = colorResource(R.color.md_theme_dark_tertiaryContainer),
    onTertiaryContainer = colorResource(R.color.md_theme_dark_onTertiaryContainer),
    background = colorResource(R.color.md_theme_dark_background),
    onBackground = colorResource(R.color.md_theme_dark_onBackground),
    surface = colorResource(R.color.md_theme_dark_surface),
    onSurface = colorResource(R.color.md_theme_dark_onSurface),
    surfaceVariant = colorResource(R.color.md_theme_dark_surfaceVariant),
    onSurfaceVariant = colorResource(R.color.md_theme_dark_onSurfaceVariant),
    inverseSurface = colorResource(R.color.md_theme_dark_inverseSurface),
    inverseOnSurface = colorResource(R.color.md_theme_dark_inverseOnSurface),
    error = colorResource(R.color.md_theme_dark_error),
    onError = colorResource(R.color.md_theme_dark_onError),
    errorContainer = colorResource(R.color.md_theme_dark_errorContainer),
    onErrorContainer = colorResource(R.color.md_theme_dark_onErrorContainer),
    outline = colorResource(R.color.md_theme_dark_outline),
)
