package ca.evratec.wlednativeandroid.repository

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
internal class DevicesDatabase_AutoMigration_1_2_Impl : Migration {
  public constructor() : super(1, 2)

  /**
   * The schema of version 1 is not in this tree, so this step changes nothing; databases are
   * created at the current version.
   */
  public override fun migrate(connection: SQLiteConnection) {
  }
}
