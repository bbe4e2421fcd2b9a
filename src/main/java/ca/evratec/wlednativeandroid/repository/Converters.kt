package ca.evratec.wlednativeandroid.repository

import androidx.room.TypeConverter
import ca.evratec.wlednativeandroid.model.Branch

class Converters {
    @TypeConverter
    fun fromBranch(branch: Branch): String = branch.name

    /** A name this build does not know reads as [Branch.UNKNOWN]. */
    @TypeConverter
    fun toBranch(value: String): Branch =
        Branch.entries.firstOrNull { it.name == value } ?: Branch.UNKNOWN
}
