/*
 * A Room table of releases. Each release is tied to a Repository by repositoryId and removed when
 * that repository is deleted.
 */
package ca.evratec.wlednativeandroid.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A release of a [Repository]. */
@Entity(
    indices = [Index(value = ["repositoryId", "tagName"], unique = true)],
    foreignKeys = [ForeignKey(
        entity = Repository::class,
        parentColumns = ["id"],
        childColumns = ["repositoryId"],
        onDelete = ForeignKey.CASCADE,
    )],
)
/**
 * The unique (repositoryId, tagName) index allows one row per tag in each repository.
 * publishedDate is kept as text.
 */
data class Version(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val repositoryId: Long,
    val tagName: String,
    val name: String,
    val description: String,
    val isPrerelease: Boolean,
    val publishedDate: String,
    val htmlUrl: String,
)
