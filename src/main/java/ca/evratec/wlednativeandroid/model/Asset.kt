/*
 * A Room table of files that belong to stored versions. Deleting a Version deletes its assets
 * through the cascading foreign key.
 */
package ca.evratec.wlednativeandroid.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A downloadable file of a [Version]. */
@Entity(
    indices = [Index(value = ["versionId", "name"], unique = true), Index(value = ["versionId"])],
    foreignKeys = [ForeignKey(
        entity = Version::class,
        parentColumns = ["id"],
        childColumns = ["versionId"],
        onDelete = ForeignKey.CASCADE,
    )],
)
/**
 * The unique index on (versionId, name) stops one version from holding two files with the same
 * name. assetId reads 0 when it is not set.
 */
data class Asset(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val versionId: Long,
    val name: String,
    val size: Long,
    val downloadUrl: String,
    @ColumnInfo(defaultValue = "0")
    val assetId: Long = 0,
)
