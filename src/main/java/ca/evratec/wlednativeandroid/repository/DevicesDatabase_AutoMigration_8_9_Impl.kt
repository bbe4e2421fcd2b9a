package ca.evratec.wlednativeandroid.repository

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
internal class DevicesDatabase_AutoMigration_8_9_Impl : Migration {
  public constructor() : super(8, 9)

  /**
   * The schema of version 8 is not in this tree, so this step changes nothing; databases are
   * created at the current version.
   */
  public override fun migrate(connection: SQLiteConnection) {
  }
}
