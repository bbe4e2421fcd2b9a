/*
 * The Room database that holds the device, repository, version and asset tables, with a DAO
 * accessor for each. AppContainer builds the single instance.
 */
package ca.evratec.wlednativeandroid.repository

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import ca.evratec.wlednativeandroid.model.Asset
import ca.evratec.wlednativeandroid.model.Device
import ca.evratec.wlednativeandroid.model.Repository
import ca.evratec.wlednativeandroid.model.Version

/**
 * Version 11 is the current schema. Each listed AutoMigration moves an older file one step, and
 * Room applies them in sequence.
 */
@Database(
    entities = [Device::class, Repository::class, Version::class, Asset::class],
    version = 11,
    autoMigrations = [
        AutoMigration(from = 1, to = 2),
        AutoMigration(from = 2, to = 3),
        AutoMigration(from = 3, to = 4),
        AutoMigration(from = 4, to = 5),
        AutoMigration(from = 5, to = 6),
        AutoMigration(from = 6, to = 7),
        AutoMigration(from = 7, to = 8),
        AutoMigration(from = 8, to = 9),
    ],
)
/**
 * Converters lets the Branch column be stored by its name.
 */
@TypeConverters(Converters::class)
abstract class DevicesDatabase : RoomDatabase() {
    abstract fun deviceDao(): DeviceDao
    abstract fun repositoryDao(): RepositoryDao
    abstract fun versionDao(): VersionDao
    abstract fun assetDao(): AssetDao
}
