package cam.cl.mobile.parksense;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ParkingSQLiteOpenHelper : This class sets up a sqlite database for our app
 */


public class ParkingSQLiteOpenHelper extends SQLiteOpenHelper {

	// Variable to hold schema version
	private static final int DATABASE_VERSION = 23;

	// Name of our local database
	private static final String DATABASE_NAME = "parkometer.db";

	// Name of the parking session table
	public static final String TABLE_PARKINGSESSION = "session";

	// Name of the parking location table
	public static final String TABLE_PARKINGLOCATION = "location";

	// Name of the parking signature table
	public static final String TABLE_PARKINGSIGNATURE = "signature";

	Context mycontext;

	/**
	 * Context is kept for later use by this helper.
	 */
	public ParkingSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mycontext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {

		// suffix is unique and not null, so inserting a second session with the same suffix fails.
		database.execSQL("create table "
				+ TABLE_PARKINGSESSION
				+ " (_id integer primary key autoincrement, " + "status int not null, start int not null, return int, end int, hours int not null, minutes int not null, cost real not null, scancount int not null, scantime int not null,"
				+ "dataversion int, suffix bigint unique not null);");

		database.execSQL("create table "
				+ TABLE_PARKINGLOCATION
				+ " (_id integer primary key autoincrement, "
				+ "sessionrow int not null, actual int not null, latitude real, longitude real, accuracy real, time int);");

		database.execSQL("create table "
				+ TABLE_PARKINGSIGNATURE
				+ " (_id integer primary key autoincrement, "
				+ "sessionrow int not null, mac text not null, ssid text, frequency real, brr real not null, rssi real);");
	}

	/**
	 * Any version change drops all three tables and recreates them. Stored sessions, locations and
	 * signatures are lost, so raise DATABASE_VERSION only with that in mind.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARKINGSESSION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARKINGLOCATION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARKINGSIGNATURE);
		onCreate(db);

	}
}
