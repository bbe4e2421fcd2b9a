/*
 * Three serializable singleton keys, one for each top-level screen, usable as type-safe navigation
 * routes.
 */
package ca.evratec.wlednativeandroid.ui

import kotlinx.serialization.Serializable

@Serializable
object DeviceListDetailScreen

@Serializable
object SettingsScreen

@Serializable
object SuitScreen
