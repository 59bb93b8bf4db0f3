/*
 * Keeps camera records in a one-table SQLite database through SQLiteOpenHelper. onCreate builds
 * the cameras table the first time the database file is opened, and openDataBase caches a handle
 * in myDataBase. insertCameras and closeDb both use that handle, so openDataBase has to run before
 * either of them.
 */
package net.talnonex.surveillance;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "talnonex.db";
	public static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "cameras";
	
	/**
	 * _id is filled in by SQLite, and cam_idx must differ from row to row.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , cam_idx VARCHAR NOT NULL  UNIQUE , cam_url VARCHAR NOT NULL , cam_name VARCHAR NOT NULL , sub_grp_idx INTEGER NOT NULL , grp_idx INTEGER NOT NULL , sub_grp_name VARCHAR NOT NULL , grp_name VARCHAR NOT NULL , is_def VARCHAR BOOL NOT NULL , cam_status VARCHAR NOT NULL, confserver VARCHAR , aspect_ratio DOUBLE );";

	/**
	 * Set only by openDataBase, and null until then.
	 */
	private SQLiteDatabase myDataBase; 
	
	public DataBaseHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void openDataBase() throws SQLiteException {
		myDataBase = this.getReadableDatabase();	
	}
	
	public void closeDb() throws SQLiteException {
		myDataBase.close();
	}
	
	public void insertCameras(String cam_idx,String cam_name,String cam_url,String sub_grp_idx,
            String grp_idx,String sub_grp_name,String grp_name,
            String is_def,String cam_status,String confserver,double aspect_ratio){
		
		// Empties the table first, so after any call it holds just the single row inserted below.
		myDataBase.execSQL("delete from cameras");
		
		ContentValues arr = new ContentValues();
		arr.put("cam_idx", cam_idx);
		arr.put("cam_name", cam_name);
		arr.put("cam_url", cam_url);
		// sub_grp_idx and grp_idx arrive as strings but their columns are INTEGER; SQLite's type
		// affinity stores numeric text as integers and keeps any other text as it is.
		arr.put("sub_grp_idx", sub_grp_idx);
		arr.put("grp_idx", grp_idx);
		arr.put("sub_grp_name", sub_grp_name);
		arr.put("grp_name", grp_name);
		arr.put("is_def", is_def);
		arr.put("cam_status", cam_status);
		arr.put("confserver", confserver);
		arr.put("aspect_ratio", aspect_ratio);
		
		myDataBase.insert(TABLE_NAME, null, arr);
		
	}

	public void getSubGrpCameras(String sub_grp_idx){
		
 	}
}
