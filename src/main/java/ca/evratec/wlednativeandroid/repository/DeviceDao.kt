/*
 * Room queries over the Device2 table, used by DeviceRepository. The suspend methods and Flow
 * results run on Room's own threads. The methods returning a plain List or Int block the caller,
 * and Room rejects them on the main thread.
 */
package ca.evratec.wlednativeandroid.repository

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import ca.evratec.wlednativeandroid.model.Device
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceDao {
    /**
     * With REPLACE, a device whose macAddress already exists overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(device: Device)

    @Delete
    suspend fun delete(device: Device)

    @Update
    suspend fun update(device: Device)

    @Query("SELECT * FROM Device2 WHERE address = ?")
    suspend fun findDeviceByAddress(address: String): Device?

    @Query("SELECT * FROM Device2 WHERE address = ?")
    fun findLiveDeviceByAddress(address: String): Flow<Device?>

    /**
     * Rows with an empty MAC are excluded. LOWER on both sides lets AA:BB match aa:bb.
     */
    @Query("SELECT * FROM Device2 WHERE macAddress != '' AND LOWER(macAddress) = LOWER(?)")
    suspend fun findDeviceByMacAddress(macAddress: String): Device?

    @Query("SELECT * FROM Device2 WHERE bleMacAddress != '' AND LOWER(bleMacAddress) = LOWER(?)")
    suspend fun findDeviceByBleMacAddress(bleMac: String): Device?

    @Query("SELECT COUNT() FROM Device2 WHERE address = ?")
    fun count(address: String): Int

    @Query("SELECT * FROM Device2")
    fun getAllDevices(): List<Device>

    @Query("SELECT DISTINCT repositoryId FROM Device2")
    fun getUsedRepositoryIds(): List<Long>

    /**
     * The Flow emits again whenever Device2 changes. Names compare case-insensitively, and address
     * breaks ties.
     */
    @Query("SELECT * FROM Device2 ORDER BY LOWER(COALESCE(customName, originalName)) ASC, LOWER(address) ASC")
    fun getAlphabetizedDevices(): Flow<List<Device>>

    /**
     * Room stores a Boolean as 1 or 0, hence isHidden = 1.
     */
    @Query("SELECT COUNT() FROM Device2 WHERE isHidden = 1")
    suspend fun countHiddenDevices(): Int

    @Query("DELETE FROM Device2")
    suspend fun deleteAll()

    @RawQuery
    suspend fun insert(query: SupportSQLiteQuery): Device
}
