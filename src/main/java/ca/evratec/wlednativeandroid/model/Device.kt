package ca.evratec.wlednativeandroid.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A light controller the user added. [address] is the host the controller answers on, with an
 * optional `:port`.
 */
@Entity(tableName = "Device2")
data class Device(
    @PrimaryKey
    val macAddress: String,
    val address: String,
    val isHidden: Boolean = false,
    @ColumnInfo(defaultValue = "")
    val originalName: String = "",
    @ColumnInfo(defaultValue = "")
    val customName: String = "",
    @ColumnInfo(defaultValue = "")
    val skipUpdateTag: String = "",
    @ColumnInfo(defaultValue = "UNKNOWN")
    val branch: Branch = Branch.UNKNOWN,
    @ColumnInfo(defaultValue = "0")
    val lastSeen: Long = 0,
    @ColumnInfo(defaultValue = "1")
    val repositoryId: Long = 1,
    @ColumnInfo(defaultValue = "")
    val bleMacAddress: String = "",
) {
    /** Base URL of the controller's HTTP API, e.g. `http://192.168.4.2/`. */
    val deviceUrl: String
        get() = "http://$address/"
}
