/*
 * Names the table and its two columns for DbHelper and DbAdapter. The param_id column holds
 * parameter tags.
 */
package com.cysatix.obdcarcontrol.database;

public class DbSchema {
    public static final class RtdIdsTable {
        public static final String NAME = "rtd_ids_table";

        public static final class Columns {
            public static final String FIELD_ID = "_id";
            public static final String FIELD_PARAM_TAG = "param_id";
        }
    }

}
