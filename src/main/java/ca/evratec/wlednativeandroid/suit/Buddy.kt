package ca.evratec.wlednativeandroid.suit

/** Lightweight per-buddy state. */
data class Buddy(
    val macAddress: String,
    val address: String,
    val name: String,
    val online: Boolean,
    val colorTag: Int,
    val reconnecting: Boolean = false,
)
