/*
 * Opens a SQLite database named "emda" at schema version 1. An upgrade and dropAndRecreate both
 * drop files_table and rebuild it through onCreate, so every stored row is discarded.
 */
package com.pelvilio.base.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper holding the files table
 * (unique id and full path of each file).
 */
public class FilesDatabaseHelper extends SQLiteOpenHelper {

	public FilesDatabaseHelper(Context context) {
		super(context, "emda", null, 1);
	}

	public void dropAndRecreate(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS files_table");		
		onCreate(db);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// The composite unique constraint rejects a repeated (idUnique, fullPath) pair, but one id
		// may still appear with several different paths.
		String createTables = "CREATE TABLE files_table(idUnique TEXT NOT NULL"
				+ ",fullPath TEXT NOT NULL"
				
				+ ",unique (idUnique, fullPath)"
				
				+ ")";
		
		db.execSQL(createTables);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		db.execSQL("DROP TABLE IF EXISTS files_table");
		
		onCreate(db);
	}
}
