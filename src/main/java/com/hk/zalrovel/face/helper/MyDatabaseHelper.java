/*
 * Opens a local SQLite database that holds one user table of profile fields, a face flag and an
 * avatar path; the caller supplies the database name and version.
 */
package com.hk.zalrovel.face.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

    public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists user(uid INTEGER, userid INTEGER, name text, gander text, birthday text, mobile text, isManager INTEGER, type INTEGER, face INTEGER, avatar varchar(300))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade to a higher version deletes every stored user: the table is dropped and
        // rebuilt empty, not migrated.
        db.execSQL("drop table if exists user");
        onCreate(db);
    }
}
