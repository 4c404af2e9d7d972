/*
 * Opens the app's SQLite database and seeds its single table with one row per parameter from
 * ParamCollector, in getItems order. Any version change, up or down, drops the table and seeds it
 * again, which discards the saved order.
 */
package com.cysatix.obdcarcontrol.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cysatix.obdcarcontrol.App;
import com.cysatix.obdcarcontrol.ParamCollector;
import com.cysatix.obdcarcontrol.database.DbSchema.RtdIdsTable;
import com.cysatix.obdcarcontrol.obd.ObdParameter;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "obd-cc";
    // change this version number when the database structure has changed
    private static final int DB_VERSION = 29;

    private static final String SQL_DELETE_RTD_CROSS_LIST =
            "DROP TABLE IF EXISTS " + RtdIdsTable.NAME;

    public DbHelper() {
        super(App.getContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_RTD_IDS_TABLE);
        for (ObdParameter param : ParamCollector.get().getItems()) {
            // Uses the static DbAdapter method with this db instead of DbAdapter.get(), because
            // DbAdapter's constructor is the code opening the database at this point.
            DbAdapter.insertParamToRtdTable(db, param);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_RTD_CROSS_LIST);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * AUTOINCREMENT ids record the insertion order that DbAdapter reads back.
     */
    private static final String CREATE_RTD_IDS_TABLE =
            "CREATE TABLE " + RtdIdsTable.NAME + " (" +
                    RtdIdsTable.Columns.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    RtdIdsTable.Columns.FIELD_PARAM_TAG + " INTEGER);";

}
