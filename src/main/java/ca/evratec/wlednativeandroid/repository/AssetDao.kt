/*
 * The Room DAO for assets, returned by DevicesDatabase.assetDao(). It declares no queries.
 */
package ca.evratec.wlednativeandroid.repository

import androidx.room.Dao

@Dao
interface AssetDao
