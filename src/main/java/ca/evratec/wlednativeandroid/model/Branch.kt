package ca.evratec.wlednativeandroid.model

/**
 * Firmware release channel a device follows; stored by name in the Device2 table.
 */
enum class Branch {
    UNKNOWN,
    STABLE,
    BETA,
}
