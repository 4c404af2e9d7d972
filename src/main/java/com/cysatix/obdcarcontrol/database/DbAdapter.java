/*
 * Keeps the ordered list of real-time data parameters and saves it in one SQLite table of
 * parameter tags. The singleton opens the writable database on first use. The list is read lazily
 * and cached, with each stored tag mapped through ParamCollector in row id order. When the list
 * adapter reports a change, a background task rewrites the whole table from the cached list, so
 * the table's row order follows the list order.
 */
package com.cysatix.obdcarcontrol.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.cysatix.obdcarcontrol.ParamCollector;
import com.cysatix.obdcarcontrol.RealTimeDataListAdapter;
import com.cysatix.obdcarcontrol.database.DbSchema.RtdIdsTable;
import com.cysatix.obdcarcontrol.database.DbSchema.RtdIdsTable.Columns;
import com.cysatix.obdcarcontrol.obd.ObdParameter;
import com.cysatix.obdcarcontrol.tools.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DbAdapter implements RealTimeDataListAdapter.OnItemListChangedObserver {

    private SQLiteDatabase mDataBase;
    public static final int PID_ID_FIELD_IDX = 1;

    private List<ObdParameter> mRealTimeDataParamsTable;

    private static DbAdapter sDbAdapter;
    /**
     * Creates the instance on first call. Its constructor opens the database, which runs
     * DbHelper.onCreate or onUpgrade when the file is new or its version differs.
     */
    public static DbAdapter get() {
        if (sDbAdapter == null)
            sDbAdapter = new DbAdapter();
        return sDbAdapter;
    }

    private DbAdapter() {
        mDataBase = new DbHelper().getWritableDatabase();
    }

    public void close() {
        mDataBase.close();
    }

    public List<ObdParameter> getRealTimeDataParamList() {
        // The list is read once. Later calls return the same object, and that object is what
        // updateRtdTable writes back.
        if (mRealTimeDataParamsTable == null) {
            mRealTimeDataParamsTable = buildRealTimeDataParamList();
        }
        return mRealTimeDataParamsTable;
    }

    /**
     * Returns a fresh list that is not stored in the cache, so edits to it are never saved by
     * updateRtdTable.
     */
    public List<ObdParameter> buildRealTimeDataParamList() {
        long startTimeStamp = System.currentTimeMillis();
        List<ObdParameter> realTimeDataParamList = new CopyOnWriteArrayList<>();
        // Ordering by the autoincrement id returns the tags in insertion order, which is the list
        // order at the last rewrite. An empty table gives an empty list.
        Cursor query = mDataBase.query(RtdIdsTable.NAME,
                new String[]{Columns.FIELD_PARAM_TAG}, null, null, null, null, Columns.FIELD_ID);
        int paramIdColIdx = query.getColumnIndex(Columns.FIELD_PARAM_TAG);
        try {
            query.moveToFirst();
            while (!query.isAfterLast()) {
                long paramId = query.getLong(paramIdColIdx);
                ObdParameter parameter = ParamCollector.get().getParameterByTag(paramId);
                realTimeDataParamList.add(parameter);
                query.moveToNext();
            }
        } finally {
            query.close();
        }
        long deltaTimeStamp= System.currentTimeMillis() - startTimeStamp;
        Logger.d("The Real-Time table read %d params in %d ms", realTimeDataParamList.size(), deltaTimeStamp);
        return realTimeDataParamList;
    }

    private static ContentValues getParamContentValues(ObdParameter param) {
        ContentValues values = new ContentValues();
        values.put(Columns.FIELD_PARAM_TAG, param.getTag());
        return values;
    }

    private static ContentValues getIdContentValues(int paramId) {
        ContentValues values = new ContentValues();
        values.put(Columns.FIELD_PARAM_TAG, paramId);
        return values;
    }

    public static void insertParamToRtdTable(SQLiteDatabase database, ObdParameter param) {
        database.insert(RtdIdsTable.NAME, null, getParamContentValues(param));
    }

    @Override
    public boolean onUpdateWholeRtdTable() {
        // Runs the rewrite through AsyncTask and returns true at once, before the table has been
        // written.
        UpdateItemTask updateRtdTableTask = new UpdateItemTask();
        updateRtdTableTask.execute();
        return true;
    }

    private class UpdateItemTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            updateRtdTable();
            return null;
        }
    }

    /**
     * The delete and the inserts share one transaction, so a failure midway keeps the old rows.
     * The CopyOnWriteArrayList iterator walks a snapshot, so the loop is not disturbed by edits
     * made while it runs.
     */
    private void updateRtdTable() {
        long startTimeStamp = System.currentTimeMillis();
        int countItems = 0;
        ContentValues values = new ContentValues();
        mDataBase.beginTransaction();
        try {
            // The table name is written out literally here and must stay equal to
            // RtdIdsTable.NAME.
            mDataBase.execSQL("DELETE FROM rtd_ids_table");
            for (ObdParameter parameter : mRealTimeDataParamsTable) {
                // One ContentValues can be reused because each put replaces the single tag value
                // before the insert.
                values.put(Columns.FIELD_PARAM_TAG, parameter.getTag());
                mDataBase.insert(RtdIdsTable.NAME, null, values);
                countItems++;
            }
            mDataBase.setTransactionSuccessful();
        } finally {
            mDataBase.endTransaction();
        }
        long deltaTimeStamp= System.currentTimeMillis() - startTimeStamp;
        Logger.d("The Real-Time table %d params has been updated in %d ms", countItems, deltaTimeStamp);
    }
}
