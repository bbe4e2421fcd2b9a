package ca.evratec.wlednativeandroid.repository

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DevicesDatabase_Impl : DevicesDatabase() {
  private val _deviceDao: Lazy<DeviceDao> = lazy {
    DeviceDao_Impl(this)
  }

  private val _repositoryDao: Lazy<RepositoryDao> = lazy {
    RepositoryDao_Impl(this)
  }

  private val _versionDao: Lazy<VersionDao> = lazy {
    VersionDao_Impl(this)
  }

  private val _assetDao: Lazy<AssetDao> = lazy {
    AssetDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(11, "01cfe284ef8de652c2aa47e6938f7ca4",
        "1040b3b06f31a66d52bda6fc6d686822") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Device2` (`macAddress` TEXT NOT NULL, `address` TEXT NOT NULL, `isHidden` INTEGER NOT NULL, `originalName` TEXT NOT NULL DEFAULT '', `customName` TEXT NOT NULL DEFAULT '', `skipUpdateTag` TEXT NOT NULL DEFAULT '', `branch` TEXT NOT NULL DEFAULT 'UNKNOWN', `lastSeen` INTEGER NOT NULL DEFAULT 0, `repositoryId` INTEGER NOT NULL DEFAULT 1, `bleMacAddress` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`macAddress`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Repository` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `ownerAndRepo` TEXT NOT NULL COLLATE NOCASE, `description` TEXT NOT NULL, `htmlUrl` TEXT NOT NULL, `isDefault` INTEGER NOT NULL DEFAULT 0, `isEnabled` INTEGER NOT NULL DEFAULT 1, `isUpdateEnabled` INTEGER NOT NULL DEFAULT 1)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Repository_ownerAndRepo` ON `Repository` (`ownerAndRepo`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Version` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `repositoryId` INTEGER NOT NULL, `tagName` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `isPrerelease` INTEGER NOT NULL, `publishedDate` TEXT NOT NULL, `htmlUrl` TEXT NOT NULL, FOREIGN KEY(`repositoryId`) REFERENCES `Repository`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Version_repositoryId_tagName` ON `Version` (`repositoryId`, `tagName`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `Asset` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `versionId` INTEGER NOT NULL, `name` TEXT NOT NULL, `size` INTEGER NOT NULL, `downloadUrl` TEXT NOT NULL, `assetId` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`versionId`) REFERENCES `Version`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Asset_versionId_name` ON `Asset` (`versionId`, `name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Asset_versionId` ON `Asset` (`versionId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '01cfe284ef8de652c2aa47e6938f7ca4')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `Device2`")
        connection.execSQL("DROP TABLE IF EXISTS `Repository`")
        connection.execSQL("DROP TABLE IF EXISTS `Version`")
        connection.execSQL("DROP TABLE IF EXISTS `Asset`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDevice2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDevice2.put("macAddress", TableInfo.Column("macAddress", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice2.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice2.put("isHidden", TableInfo.Column("isHidden", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice2.put("originalName", TableInfo.Column("originalName", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice2.put("customName", TableInfo.Column("customName", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice2.put("skipUpdateTag", TableInfo.Column("skipUpdateTag", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice2.put("branch", TableInfo.Column("branch", "TEXT", true, 0, "'UNKNOWN'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice2.put("lastSeen", TableInfo.Column("lastSeen", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice2.put("repositoryId", TableInfo.Column("repositoryId", "INTEGER", true, 0, "1",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice2.put("bleMacAddress", TableInfo.Column("bleMacAddress", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDevice2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDevice2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDevice2: TableInfo = TableInfo("Device2", _columnsDevice2, _foreignKeysDevice2,
            _indicesDevice2)
        val _existingDevice2: TableInfo = read(connection, "Device2")
        if (!_infoDevice2.equals(_existingDevice2)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Device2(ca.evratec.wlednativeandroid.model.Device).
              | Expected:
              |""".trimMargin() + _infoDevice2 + """
              |
              | Found:
              |""".trimMargin() + _existingDevice2)
        }
        val _columnsRepository: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRepository.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepository.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepository.put("ownerAndRepo", TableInfo.Column("ownerAndRepo", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepository.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepository.put("htmlUrl", TableInfo.Column("htmlUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepository.put("isDefault", TableInfo.Column("isDefault", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepository.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, "1",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRepository.put("isUpdateEnabled", TableInfo.Column("isUpdateEnabled", "INTEGER", true,
            0, "1", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRepository: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRepository: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRepository.add(TableInfo.Index("index_Repository_ownerAndRepo", true,
            listOf("ownerAndRepo"), listOf("ASC")))
        val _infoRepository: TableInfo = TableInfo("Repository", _columnsRepository,
            _foreignKeysRepository, _indicesRepository)
        val _existingRepository: TableInfo = read(connection, "Repository")
        if (!_infoRepository.equals(_existingRepository)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Repository(ca.evratec.wlednativeandroid.model.Repository).
              | Expected:
              |""".trimMargin() + _infoRepository + """
              |
              | Found:
              |""".trimMargin() + _existingRepository)
        }
        val _columnsVersion: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVersion.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVersion.put("repositoryId", TableInfo.Column("repositoryId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVersion.put("tagName", TableInfo.Column("tagName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVersion.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVersion.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVersion.put("isPrerelease", TableInfo.Column("isPrerelease", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVersion.put("publishedDate", TableInfo.Column("publishedDate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVersion.put("htmlUrl", TableInfo.Column("htmlUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVersion: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysVersion.add(TableInfo.ForeignKey("Repository", "CASCADE", "NO ACTION",
            listOf("repositoryId"), listOf("id")))
        val _indicesVersion: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesVersion.add(TableInfo.Index("index_Version_repositoryId_tagName", true,
            listOf("repositoryId", "tagName"), listOf("ASC", "ASC")))
        val _infoVersion: TableInfo = TableInfo("Version", _columnsVersion, _foreignKeysVersion,
            _indicesVersion)
        val _existingVersion: TableInfo = read(connection, "Version")
        if (!_infoVersion.equals(_existingVersion)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Version(ca.evratec.wlednativeandroid.model.Version).
              | Expected:
              |""".trimMargin() + _infoVersion + """
              |
              | Found:
              |""".trimMargin() + _existingVersion)
        }
        val _columnsAsset: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAsset.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAsset.put("versionId", TableInfo.Column("versionId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAsset.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAsset.put("size", TableInfo.Column("size", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAsset.put("downloadUrl", TableInfo.Column("downloadUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAsset.put("assetId", TableInfo.Column("assetId", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAsset: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysAsset.add(TableInfo.ForeignKey("Version", "CASCADE", "NO ACTION",
            listOf("versionId"), listOf("id")))
        val _indicesAsset: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAsset.add(TableInfo.Index("index_Asset_versionId_name", true, listOf("versionId",
            "name"), listOf("ASC", "ASC")))
        _indicesAsset.add(TableInfo.Index("index_Asset_versionId", false, listOf("versionId"),
            listOf("ASC")))
        val _infoAsset: TableInfo = TableInfo("Asset", _columnsAsset, _foreignKeysAsset,
            _indicesAsset)
        val _existingAsset: TableInfo = read(connection, "Asset")
        if (!_infoAsset.equals(_existingAsset)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Asset(ca.evratec.wlednativeandroid.model.Asset).
              | Expected:
              |""".trimMargin() + _infoAsset + """
              |
              | Found:
              |""".trimMargin() + _existingAsset)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Device2", "Repository",
        "Version", "Asset")
  }

  public override fun clearAllTables() {
    super.performClear(true, "Device2", "Repository", "Version", "Asset")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DeviceDao::class, DeviceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RepositoryDao::class, RepositoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VersionDao::class, VersionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AssetDao::class, AssetDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(DevicesDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(DevicesDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(DevicesDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(DevicesDatabase_AutoMigration_4_5_Impl())
    _autoMigrations.add(DevicesDatabase_AutoMigration_5_6_Impl())
    _autoMigrations.add(DevicesDatabase_AutoMigration_6_7_Impl())
    _autoMigrations.add(DevicesDatabase_AutoMigration_7_8_Impl())
    _autoMigrations.add(DevicesDatabase_AutoMigration_8_9_Impl())
    return _autoMigrations
  }

  public override fun deviceDao(): DeviceDao = _deviceDao.value

  public override fun repositoryDao(): RepositoryDao = _repositoryDao.value

  public override fun versionDao(): VersionDao = _versionDao.value

  public override fun assetDao(): AssetDao = _assetDao.value
}
