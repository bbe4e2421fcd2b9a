package ca.evratec.wlednativeandroid.repository

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
internal class DevicesDatabase_AutoMigration_4_5_Impl : Migration {
  public constructor() : super(4, 5)

  /**
   * The schema of version 4 is not in this tree, so this step changes nothing; databases are
   * created at the current version.
   */
  public override fun migrate(connection: SQLiteConnection) {
  }
}
