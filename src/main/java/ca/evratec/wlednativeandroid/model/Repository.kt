package ca.evratec.wlednativeandroid.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A firmware source repository (`owner/repo`). */
@Entity(indices = [Index(value = ["ownerAndRepo"], unique = true)])
data class Repository(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    @ColumnInfo(collate = ColumnInfo.NOCASE)
    val ownerAndRepo: String,
    val description: String,
    val htmlUrl: String,
    @ColumnInfo(defaultValue = "0")
    val isDefault: Boolean = false,
    @ColumnInfo(defaultValue = "1")
    val isEnabled: Boolean = true,
    @ColumnInfo(defaultValue = "1")
    val isUpdateEnabled: Boolean = true,
)
