/*
 * Maps `Device` objects to and from rows of the SQLite table `Device2` through Room, implementing
 * `DeviceDao`. Writes go through three statement adapters built once in `init`: insert-or-replace,
 * delete and update. Lookups prepare SQL on a connection that Room supplies, bind arguments, read
 * columns by name and build a `Device`. The `branch` field goes through `Converters` in both
 * directions, and `isHidden` is stored as 1 or 0. Suspending and blocking methods run one query
 * each, while the `Flow` methods re-run their query whenever `Device2` changes.
 */
package ca.evratec.wlednativeandroid.repository

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import ca.evratec.wlednativeandroid.model.Branch
import ca.evratec.wlednativeandroid.model.Device
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Takes the `RoomDatabase` that owns the `Device2` table. Every method runs its SQL on a
 * connection borrowed from that database, so this class holds no connection or row state of its
 * own between calls.
 */
public class DeviceDao_Impl(
  __db: RoomDatabase,
) : DeviceDao {
  /**
   * Database handle passed to every `performSuspending`, `performBlocking` and `createFlow` call.
   * Those helpers supply the connection and apply the read-only and transaction flags.
   */
  private val __db: RoomDatabase

  /**
   * Created directly in this field rather than obtained from the database. Used in the adapters
   * and in every row mapper to turn `Branch` into the text stored in the `branch` column and back.
   */
  private val __converters: Converters = Converters()

  /**
   * Prepared once and reused by `insert(device)`. The statement text and the bind order stay fixed
   * for the life of this object.
   */
  private val __insertAdapterOfDevice: EntityInsertAdapter<Device>

  /**
   * Used by `delete(device)`. It reads only `macAddress` from the entity, so the other fields of
   * the passed `Device` do not affect which row is removed.
   */
  private val __deleteAdapterOfDevice: EntityDeleteOrUpdateAdapter<Device>

  /**
   * Used by `update(device)`. It rewrites every column of the row whose `macAddress` equals the
   * entity's.
   */
  private val __updateAdapterOfDevice: EntityDeleteOrUpdateAdapter<Device>

  /**
   * Adapters are built here, after `__db` is set. Each one pairs its SQL with a `bind` function,
   * and the `?` positions in the SQL must line up with the bind indexes.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfDevice = object : EntityInsertAdapter<Device>() {
      // OR REPLACE means that a row clashing on a key, such as an existing `macAddress`, is
      // removed and replaced by the new row instead of making the insert fail.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Device2` (`macAddress`,`address`,`isHidden`,`originalName`,`customName`,`skipUpdateTag`,`branch`,`lastSeen`,`repositoryId`,`bleMacAddress`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Binds positions 1 to 10 in the same order as the column list above. Moving a column in the
      // SQL without moving its bind would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Device) {
        statement.bindText(1, entity.macAddress)
        statement.bindText(2, entity.address)
        // SQLite has no boolean type, so `true` is written as 1 and `false` as 0.
        // `countHiddenDevices` relies on this when it filters on `isHidden = 1`.
        val _tmp: Int = if (entity.isHidden) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.originalName)
        statement.bindText(5, entity.customName)
        statement.bindText(6, entity.skipUpdateTag)
        // The stored `branch` text is whatever `fromBranch` returns. `toBranch` in the readers
        // must accept that same text for rows to map back to the same `Branch`.
        val _tmp_1: String = __converters.fromBranch(entity.branch)
        statement.bindText(7, _tmp_1)
        statement.bindLong(8, entity.lastSeen)
        statement.bindLong(9, entity.repositoryId)
        statement.bindText(10, entity.bleMacAddress)
      }
    }
    this.__deleteAdapterOfDevice = object : EntityDeleteOrUpdateAdapter<Device>() {
      // Matches on `macAddress` alone. If no row has that value, no row is changed and no error is
      // raised.
      protected override fun createQuery(): String = "DELETE FROM `Device2` WHERE `macAddress` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Device) {
        statement.bindText(1, entity.macAddress)
      }
    }
    this.__updateAdapterOfDevice = object : EntityDeleteOrUpdateAdapter<Device>() {
      // OR ABORT makes a constraint clash stop this statement with an error rather than replace
      // another row.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `Device2` SET `macAddress` = ?,`address` = ?,`isHidden` = ?,`originalName` = ?,`customName` = ?,`skipUpdateTag` = ?,`branch` = ?,`lastSeen` = ?,`repositoryId` = ?,`bleMacAddress` = ? WHERE `macAddress` = ?"

      // Binds ten SET values and then the WHERE key at position 11.
      protected override fun bind(statement: SQLiteStatement, entity: Device) {
        statement.bindText(1, entity.macAddress)
        statement.bindText(2, entity.address)
        val _tmp: Int = if (entity.isHidden) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.originalName)
        statement.bindText(5, entity.customName)
        statement.bindText(6, entity.skipUpdateTag)
        val _tmp_1: String = __converters.fromBranch(entity.branch)
        statement.bindText(7, _tmp_1)
        statement.bindLong(8, entity.lastSeen)
        statement.bindLong(9, entity.repositoryId)
        statement.bindText(10, entity.bleMacAddress)
        // The WHERE value is the entity's own `macAddress`, the same value just written at
        // position 1. The update therefore finds its row by the new value and cannot rename a
        // device's `macAddress`. A `Device` with an unknown MAC updates zero rows.
        statement.bindText(11, entity.macAddress)
      }
    }
  }

  /**
   * The flags `false, true` run this as a write inside a transaction. The call suspends until the
   * adapter has run the statement.
   */
  public override suspend fun insert(device: Device): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfDevice.insert(_connection, device)
  }

  /**
   * Runs as a write transaction. It deletes at most the rows whose `macAddress` equals
   * `device.macAddress`.
   */
  public override suspend fun delete(device: Device): Unit = performSuspending(__db, false, true) {
      _connection ->
    __deleteAdapterOfDevice.handle(_connection, device)
  }

  /**
   * Same write-transaction flags as `insert`. The adapter binds every column, so all fields of
   * `device` overwrite what is stored.
   */
  public override suspend fun update(device: Device): Unit = performSuspending(__db, false, true) {
      _connection ->
    __updateAdapterOfDevice.handle(_connection, device)
  }

  /**
   * Looks up a device by exact `address` equality. Unlike the MAC lookups, this one applies no
   * `LOWER`. It returns `null` when no row matches, and only the first row the query yields when
   * several share an address.
   */
  public override suspend fun findDeviceByAddress(address: String): Device? {
    val _sql: String = "SELECT * FROM Device2 WHERE address = ?"
    // The flags `true, false` mark this as a read-only query with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The `finally` closes the statement even when a column lookup or the mapping throws, so the
      // prepared statement is not left open on the connection.
      try {
        var _argIndex: Int = 1
        // SQLite bind positions start at 1, so the single `?` in the query is position 1.
        _stmt.bindText(_argIndex, address)
        // Column positions are resolved by name from the result of `SELECT *`. If any of the ten
        // columns is missing from the table, this throws before any row is read.
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "macAddress")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfSkipUpdateTag: Int = getColumnIndexOrThrow(_stmt, "skipUpdateTag")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfRepositoryId: Int = getColumnIndexOrThrow(_stmt, "repositoryId")
        val _columnIndexOfBleMacAddress: Int = getColumnIndexOrThrow(_stmt, "bleMacAddress")
        val _result: Device?
        if (_stmt.step()) {
          val _tmpMacAddress: String
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpIsHidden: Boolean
          val _tmp: Int
          // Any non-zero stored value reads as hidden. For example, 1 and 2 both give `true`,
          // while 0 gives `false`.
          _tmp = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp != 0
          val _tmpOriginalName: String
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
          val _tmpCustomName: String
          _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          val _tmpSkipUpdateTag: String
          _tmpSkipUpdateTag = _stmt.getText(_columnIndexOfSkipUpdateTag)
          val _tmpBranch: Branch
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfBranch)
          // Turns the stored text back into a `Branch`. Whatever `toBranch` does with text it does
          // not recognise happens here while the row is being mapped.
          _tmpBranch = __converters.toBranch(_tmp_1)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpRepositoryId: Long
          _tmpRepositoryId = _stmt.getLong(_columnIndexOfRepositoryId)
          val _tmpBleMacAddress: String
          _tmpBleMacAddress = _stmt.getText(_columnIndexOfBleMacAddress)
          // Arguments are positional in the order `macAddress`, `address`, `isHidden`,
          // `originalName`, `customName`, `skipUpdateTag`, `branch`, `lastSeen`, `repositoryId`,
          // `bleMacAddress`. Reordering the `Device` constructor would mismatch them.
          _result = Device(_tmpMacAddress,_tmpAddress,_tmpIsHidden,_tmpOriginalName,_tmpCustomName,_tmpSkipUpdateTag,_tmpBranch,_tmpLastSeen,_tmpRepositoryId,_tmpBleMacAddress)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as `findDeviceByAddress`, but returned as a `Flow`. The flow emits the
   * current match, or `null`, when collected, and emits again after writes to `Device2`.
   */
  public override fun findLiveDeviceByAddress(address: String): Flow<Device?> {
    val _sql: String = "SELECT * FROM Device2 WHERE address = ?"
    // `arrayOf("Device2")` names the table whose changes trigger a re-query, and `false` runs each
    // query outside a transaction. Writes to other tables do not re-emit.
    return createFlow(__db, false, arrayOf("Device2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, address)
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "macAddress")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfSkipUpdateTag: Int = getColumnIndexOrThrow(_stmt, "skipUpdateTag")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfRepositoryId: Int = getColumnIndexOrThrow(_stmt, "repositoryId")
        val _columnIndexOfBleMacAddress: Int = getColumnIndexOrThrow(_stmt, "bleMacAddress")
        val _result: Device?
        if (_stmt.step()) {
          val _tmpMacAddress: String
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpIsHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp != 0
          val _tmpOriginalName: String
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
          val _tmpCustomName: String
          _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          val _tmpSkipUpdateTag: String
          _tmpSkipUpdateTag = _stmt.getText(_columnIndexOfSkipUpdateTag)
          val _tmpBranch: Branch
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfBranch)
          _tmpBranch = __converters.toBranch(_tmp_1)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpRepositoryId: Long
          _tmpRepositoryId = _stmt.getLong(_columnIndexOfRepositoryId)
          val _tmpBleMacAddress: String
          _tmpBleMacAddress = _stmt.getText(_columnIndexOfBleMacAddress)
          _result = Device(_tmpMacAddress,_tmpAddress,_tmpIsHidden,_tmpOriginalName,_tmpCustomName,_tmpSkipUpdateTag,_tmpBranch,_tmpLastSeen,_tmpRepositoryId,_tmpBleMacAddress)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findDeviceByMacAddress(macAddress: String): Device? {
    // `LOWER` on both sides makes the match ignore case, so an argument of `AA:BB` finds a stored
    // `aa:bb`. Rows with an empty `macAddress` are excluded, so passing an empty string returns
    // `null`.
    val _sql: String = "SELECT * FROM Device2 WHERE macAddress != '' AND LOWER(macAddress) = LOWER(?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, macAddress)
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "macAddress")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfSkipUpdateTag: Int = getColumnIndexOrThrow(_stmt, "skipUpdateTag")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfRepositoryId: Int = getColumnIndexOrThrow(_stmt, "repositoryId")
        val _columnIndexOfBleMacAddress: Int = getColumnIndexOrThrow(_stmt, "bleMacAddress")
        val _result: Device?
        if (_stmt.step()) {
          val _tmpMacAddress: String
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpIsHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp != 0
          val _tmpOriginalName: String
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
          val _tmpCustomName: String
          _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          val _tmpSkipUpdateTag: String
          _tmpSkipUpdateTag = _stmt.getText(_columnIndexOfSkipUpdateTag)
          val _tmpBranch: Branch
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfBranch)
          _tmpBranch = __converters.toBranch(_tmp_1)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpRepositoryId: Long
          _tmpRepositoryId = _stmt.getLong(_columnIndexOfRepositoryId)
          val _tmpBleMacAddress: String
          _tmpBleMacAddress = _stmt.getText(_columnIndexOfBleMacAddress)
          _result = Device(_tmpMacAddress,_tmpAddress,_tmpIsHidden,_tmpOriginalName,_tmpCustomName,_tmpSkipUpdateTag,_tmpBranch,_tmpLastSeen,_tmpRepositoryId,_tmpBleMacAddress)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findDeviceByBleMacAddress(bleMac: String): Device? {
    // Same case-insensitive, non-empty rule as the MAC lookup, applied to `bleMacAddress` instead.
    val _sql: String = "SELECT * FROM Device2 WHERE bleMacAddress != '' AND LOWER(bleMacAddress) = LOWER(?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // `bleMac` is the only argument and fills the single `?`. `LOWER(?)` folds its case inside
        // SQLite, so the caller does not need to normalise it.
        _stmt.bindText(_argIndex, bleMac)
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "macAddress")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfSkipUpdateTag: Int = getColumnIndexOrThrow(_stmt, "skipUpdateTag")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfRepositoryId: Int = getColumnIndexOrThrow(_stmt, "repositoryId")
        val _columnIndexOfBleMacAddress: Int = getColumnIndexOrThrow(_stmt, "bleMacAddress")
        val _result: Device?
        if (_stmt.step()) {
          val _tmpMacAddress: String
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpIsHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp != 0
          val _tmpOriginalName: String
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
          val _tmpCustomName: String
          _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          val _tmpSkipUpdateTag: String
          _tmpSkipUpdateTag = _stmt.getText(_columnIndexOfSkipUpdateTag)
          val _tmpBranch: Branch
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfBranch)
          _tmpBranch = __converters.toBranch(_tmp_1)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpRepositoryId: Long
          _tmpRepositoryId = _stmt.getLong(_columnIndexOfRepositoryId)
          val _tmpBleMacAddress: String
          _tmpBleMacAddress = _stmt.getText(_columnIndexOfBleMacAddress)
          _result = Device(_tmpMacAddress,_tmpAddress,_tmpIsHidden,_tmpOriginalName,_tmpCustomName,_tmpSkipUpdateTag,_tmpBranch,_tmpLastSeen,_tmpRepositoryId,_tmpBleMacAddress)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Non-suspending, so the calling thread is held while the count runs. The result is the number
   * of rows with exactly this `address`.
   */
  public override fun count(address: String): Int {
    val _sql: String = "SELECT COUNT() FROM Device2 WHERE address = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, address)
        val _result: Int
        // `COUNT()` returns one row even on an empty table, with the value 0. The `else` branch is
        // only a fallback for a missing row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a 64-bit value and is narrowed to `Int` here.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blocking read of every row, in whatever order SQLite yields without `ORDER BY`. An empty table
   * gives an empty list.
   */
  public override fun getAllDevices(): List<Device> {
    val _sql: String = "SELECT * FROM Device2"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved once, before the loop, and reused for each row, because the column
        // layout of one result does not change between rows.
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "macAddress")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfSkipUpdateTag: Int = getColumnIndexOrThrow(_stmt, "skipUpdateTag")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfRepositoryId: Int = getColumnIndexOrThrow(_stmt, "repositoryId")
        val _columnIndexOfBleMacAddress: Int = getColumnIndexOrThrow(_stmt, "bleMacAddress")
        val _result: MutableList<Device> = mutableListOf()
        // Each `true` from `step()` is one row, and the loop ends at the first `false`. The list
        // keeps rows in the order the cursor returns them.
        while (_stmt.step()) {
          val _item: Device
          val _tmpMacAddress: String
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpIsHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp != 0
          val _tmpOriginalName: String
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
          val _tmpCustomName: String
          _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          val _tmpSkipUpdateTag: String
          _tmpSkipUpdateTag = _stmt.getText(_columnIndexOfSkipUpdateTag)
          val _tmpBranch: Branch
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfBranch)
          _tmpBranch = __converters.toBranch(_tmp_1)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpRepositoryId: Long
          _tmpRepositoryId = _stmt.getLong(_columnIndexOfRepositoryId)
          val _tmpBleMacAddress: String
          _tmpBleMacAddress = _stmt.getText(_columnIndexOfBleMacAddress)
          _item = Device(_tmpMacAddress,_tmpAddress,_tmpIsHidden,_tmpOriginalName,_tmpCustomName,_tmpSkipUpdateTag,_tmpBranch,_tmpLastSeen,_tmpRepositoryId,_tmpBleMacAddress)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getUsedRepositoryIds(): List<Long> {
    // `DISTINCT` collapses repeats, so ten devices sharing one `repositoryId` contribute a single
    // entry. No `ORDER BY` is given, so callers should not rely on the order.
    val _sql: String = "SELECT DISTINCT repositoryId FROM Device2"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // The query selects one column, so its value sits at position 0.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAlphabetizedDevices(): Flow<List<Device>> {
    // Sorts by name ignoring case, using `customName` unless it is SQL `NULL`, in which case
    // `originalName` is used. Ties fall back to the lowercased `address`. For example, the names
    // `beta` and `Alpha` come out as `Alpha`, then `beta`.
    val _sql: String = "SELECT * FROM Device2 ORDER BY LOWER(COALESCE(customName, originalName)) ASC, LOWER(address) ASC"
    // Emits the whole sorted list again after each write to `Device2`, so collectors receive a
    // fresh list rather than single-row changes.
    return createFlow(__db, false, arrayOf("Device2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "macAddress")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfIsHidden: Int = getColumnIndexOrThrow(_stmt, "isHidden")
        val _columnIndexOfOriginalName: Int = getColumnIndexOrThrow(_stmt, "originalName")
        val _columnIndexOfCustomName: Int = getColumnIndexOrThrow(_stmt, "customName")
        val _columnIndexOfSkipUpdateTag: Int = getColumnIndexOrThrow(_stmt, "skipUpdateTag")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _columnIndexOfRepositoryId: Int = getColumnIndexOrThrow(_stmt, "repositoryId")
        val _columnIndexOfBleMacAddress: Int = getColumnIndexOrThrow(_stmt, "bleMacAddress")
        val _result: MutableList<Device> = mutableListOf()
        while (_stmt.step()) {
          val _item: Device
          val _tmpMacAddress: String
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpIsHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsHidden).toInt()
          _tmpIsHidden = _tmp != 0
          val _tmpOriginalName: String
          _tmpOriginalName = _stmt.getText(_columnIndexOfOriginalName)
          val _tmpCustomName: String
          _tmpCustomName = _stmt.getText(_columnIndexOfCustomName)
          val _tmpSkipUpdateTag: String
          _tmpSkipUpdateTag = _stmt.getText(_columnIndexOfSkipUpdateTag)
          val _tmpBranch: Branch
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfBranch)
          _tmpBranch = __converters.toBranch(_tmp_1)
          val _tmpLastSeen: Long
          _tmpLastSeen = _stmt.getLong(_columnIndexOfLastSeen)
          val _tmpRepositoryId: Long
          _tmpRepositoryId = _stmt.getLong(_columnIndexOfRepositoryId)
          val _tmpBleMacAddress: String
          _tmpBleMacAddress = _stmt.getText(_columnIndexOfBleMacAddress)
          _item = Device(_tmpMacAddress,_tmpAddress,_tmpIsHidden,_tmpOriginalName,_tmpCustomName,_tmpSkipUpdateTag,_tmpBranch,_tmpLastSeen,_tmpRepositoryId,_tmpBleMacAddress)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countHiddenDevices(): Int {
    // Matches only the stored value 1, which is what the insert and update binders write for a
    // hidden device.
    val _sql: String = "SELECT COUNT() FROM Device2 WHERE isHidden = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // As in `count`, `COUNT()` always yields one row, and 0 is only the fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM Device2"
    // Runs as a write inside a transaction. `Flow` queries observing `Device2` then re-run and see
    // an empty table.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A `DELETE` returns no rows, so a single `step()` executes it completely. The return
        // value is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs a caller-built query and maps its first row with `toDevice`. The `true, false` flags run
   * it read-only outside a transaction, so the caller's SQL is executed through the read path.
   */
  public override suspend fun insert(query: SupportSQLiteQuery): Device {
    // Copies the SQL and its bound arguments from the `SupportSQLiteQuery` into a `RoomRawQuery`.
    // Its binding function then re-applies those arguments to the newly prepared statement.
    val _rawStmt: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawStmt.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments must be bound before the first `step()`, or the query runs with its
        // placeholders unset.
        _rawStmt.getBindingFunction().invoke(_stmt)
        val _result: Device
        // Only the first row is read, and any further rows the query yields are ignored.
        if (_stmt.step()) {
          _result = toDevice(_stmt)
        } else {
          // The result type is non-null, so an empty result throws `IllegalStateException` instead
          // of returning `null`.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'ca.evratec.wlednativeandroid.model.Device'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps the current row of a caller-built query, whose columns may differ from the table's. It
   * uses `getColumnIndex`, which returns -1 for a missing column, and then decides per column
   * whether to throw or substitute a default.
   */
  private fun toDevice(statement: SQLiteStatement): Device {
    val _columnIndexOfMacAddress: Int = getColumnIndex(statement, "macAddress")
    val _columnIndexOfAddress: Int = getColumnIndex(statement, "address")
    val _columnIndexOfIsHidden: Int = getColumnIndex(statement, "isHidden")
    val _columnIndexOfOriginalName: Int = getColumnIndex(statement, "originalName")
    val _columnIndexOfCustomName: Int = getColumnIndex(statement, "customName")
    val _columnIndexOfSkipUpdateTag: Int = getColumnIndex(statement, "skipUpdateTag")
    val _columnIndexOfBranch: Int = getColumnIndex(statement, "branch")
    val _columnIndexOfLastSeen: Int = getColumnIndex(statement, "lastSeen")
    val _columnIndexOfRepositoryId: Int = getColumnIndex(statement, "repositoryId")
    val _columnIndexOfBleMacAddress: Int = getColumnIndex(statement, "bleMacAddress")
    val _result: Device
    // Text columns have no default for a non-null `String`, so a missing `macAddress` throws. The
    // same holds for `address`, `originalName`, `customName`, `skipUpdateTag`, `branch` and
    // `bleMacAddress`.
    if (_columnIndexOfMacAddress == -1) {
      error("Missing column 'macAddress' for a NON-NULL value, column not found in result.")
    }
    val _tmpMacAddress: String
    _tmpMacAddress = statement.getText(_columnIndexOfMacAddress)
    if (_columnIndexOfAddress == -1) {
      error("Missing column 'address' for a NON-NULL value, column not found in result.")
    }
    val _tmpAddress: String
    _tmpAddress = statement.getText(_columnIndexOfAddress)
    val _tmpIsHidden: Boolean
    // A missing `isHidden` column reads as `false` instead of throwing, because a primitive has a
    // natural zero value.
    if (_columnIndexOfIsHidden == -1) {
      _tmpIsHidden = false
    } else {
      val _tmp: Int
      _tmp = statement.getLong(_columnIndexOfIsHidden).toInt()
      _tmpIsHidden = _tmp != 0
    }
    if (_columnIndexOfOriginalName == -1) {
      error("Missing column 'originalName' for a NON-NULL value, column not found in result.")
    }
    val _tmpOriginalName: String
    _tmpOriginalName = statement.getText(_columnIndexOfOriginalName)
    if (_columnIndexOfCustomName == -1) {
      error("Missing column 'customName' for a NON-NULL value, column not found in result.")
    }
    val _tmpCustomName: String
    _tmpCustomName = statement.getText(_columnIndexOfCustomName)
    if (_columnIndexOfSkipUpdateTag == -1) {
      error("Missing column 'skipUpdateTag' for a NON-NULL value, column not found in result.")
    }
    val _tmpSkipUpdateTag: String
    _tmpSkipUpdateTag = statement.getText(_columnIndexOfSkipUpdateTag)
    if (_columnIndexOfBranch == -1) {
      error("Missing column 'branch' for a NON-NULL value, column not found in result.")
    }
    val _tmpBranch: Branch
    val _tmp_1: String
    _tmp_1 = statement.getText(_columnIndexOfBranch)
    // `branch` is required above, so the converter only ever sees text actually read from the row.
    _tmpBranch = __converters.toBranch(_tmp_1)
    val _tmpLastSeen: Long
    // A missing `lastSeen` column becomes 0L. A query that selects only the required text columns
    // still maps, with `lastSeen` and `repositoryId` both 0L and `isHidden` `false`.
    if (_columnIndexOfLastSeen == -1) {
      _tmpLastSeen = 0L
    } else {
      _tmpLastSeen = statement.getLong(_columnIndexOfLastSeen)
    }
    val _tmpRepositoryId: Long
    // A missing `repositoryId` column defaults to 0L in the same way.
    if (_columnIndexOfRepositoryId == -1) {
      _tmpRepositoryId = 0L
    } else {
      _tmpRepositoryId = statement.getLong(_columnIndexOfRepositoryId)
    }
    if (_columnIndexOfBleMacAddress == -1) {
      error("Missing column 'bleMacAddress' for a NON-NULL value, column not found in result.")
    }
    val _tmpBleMacAddress: String
    _tmpBleMacAddress = statement.getText(_columnIndexOfBleMacAddress)
    _result = Device(_tmpMacAddress,_tmpAddress,_tmpIsHidden,_tmpOriginalName,_tmpCustomName,_tmpSkipUpdateTag,_tmpBranch,_tmpLastSeen,_tmpRepositoryId,_tmpBleMacAddress)
    return _result
  }

  public companion object {
    /**
     * Returns an empty list because the one `Converters` instance this class uses is created in
     * its own field, not provided by the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
