/*
 * Stores parking sessions in SQLite through one shared instance. Each session has one session row,
 * one location row and a list of signature rows, and the last two point back to the session
 * through its row id in a sessionrow column. open() must run before any query or write, because
 * the database handle is only set there. startSession writes all three parts in one transaction
 * and hands the new row id back on the session. Later calls use that id to update status and
 * times, read sessions back by status, and delete all three parts together.
 */
package cam.cl.mobile.parksense;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Random;

public class LocalStorage {
	
    /**
     * Cached instance returned by getInstance; it is created on first use and kept from then on.
     */
    static LocalStorage localstorage;
	
	private SQLiteDatabase database;
    private ParkingSQLiteOpenHelper dbHelper;
    
    /**
     * The context is only used on the first call; later calls return the cached instance whatever
     * context they pass.
     */
    public static LocalStorage getInstance(Context context) {
    	if(localstorage==null) {
    		localstorage = new LocalStorage(context);
    	}
    	return localstorage;
    }

    public LocalStorage(Context context) {
        dbHelper = new ParkingSQLiteOpenHelper(context);
    }

    /**
     * Must be called before any other data method, since database stays null until then.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
    
    public boolean startSession(ParkingSession p, ParkingLocation location, ArrayList<ParkingSignature> signature) {
    	long row;
    	// Every insert for the session runs inside this one transaction, so an early return or
    	// exception leaves no partial session behind.
    	database.beginTransaction();
    	try {
    		row = createSession(p);
    		// insert returns -1 on failure, so a non-positive row id means no session row was
    		// written. Returning here skips setTransactionSuccessful, so endTransaction rolls the
    		// transaction back.
    		if(row<=0) {
    			return false;
    		}
    		createLocation(location, row);
    		createSignature(signature, row);
    		database.setTransactionSuccessful();
    		// The row id is set on the caller's session only after the transaction is marked
    		// successful; when false is returned the session keeps its earlier row id.
    		p.setRowid(row);
    		return true;
    	} catch (SQLiteException ex) {
    		return false;
    	} finally {
    		database.endTransaction();
    	}    	
    }
    
    /**
     * Deletes all data related to this parking session.
     * @param session_row
     */
    public void deleteSessionData(long session_row) {
    	// The three deletes share one transaction, so if any throws, none take effect. For row 7
    	// it removes the location and signature rows with sessionrow=7, then the session with
    	// _id=7.
    	database.beginTransaction();
    	try {
    		database.delete("location", "sessionrow="+session_row, null);
    		database.delete("signature", "sessionrow="+session_row, null);
    		database.delete("session", "_id="+session_row, null);
    		database.setTransactionSuccessful();
    	} finally {
    		database.endTransaction();
    	}
    }
    
    /**
     * Writes the mutable fields back to the row whose _id matches getRowid. hours and minutes are
     * not written here, so they keep what createSession stored. If no row has that id, nothing
     * changes.
     */
    public void updateSession(ParkingSession session) {
    	ContentValues values = new ContentValues();
    	values.put("status", session.getStatus());
    	values.put("start", session.getStarttime());
    	values.put("return", session.getReturntime());
    	values.put("end", session.getEndtime());
    	values.put("cost", session.getCost());
    	values.put("scancount", session.getScancount());
    	values.put("scantime", session.getScantime());
    	values.put("dataversion", session.getDataversion());
    	values.put("suffix", session.getSuffix());
    	database.update("session", values, "_id='" + session.getRowid() + "'", null);
    }
    
    public long createSession(ParkingSession session) {
    	// A new random suffix is drawn on each call and stored on the session before the insert,
    	// so the caller sees the value that was saved.
    	Random rand = new Random();
    	long suffix = Math.abs(rand.nextLong());
    	session.setSuffix(suffix);
    	
    	ContentValues values = new ContentValues();
    	values.put("status", session.getStatus());
    	values.put("start", session.getStarttime());
    	values.put("cost", session.getCost());
    	values.put("scancount", session.getScancount());
    	values.put("scantime", session.getScantime());
    	values.put("suffix", session.getSuffix());
    	values.put("hours", session.getHours());
    	values.put("minutes", session.getMinutes());
    	values.put("dataversion", session.getDataversion());
    	try {
    		// insertOrThrow raises on a constraint violation instead of returning -1, which is
    		// what lets the catch below retry with another suffix.
    		return database.insertOrThrow("session", null, values);
    	} catch (SQLiteConstraintException sqliteconstrainterror) {
    		//re-generate suffix if it already exists
    		suffix = Math.abs(rand.nextLong());
    		// Only one retry is made. It uses insert(), which returns -1 rather than throwing, so
    		// a second clash reaches startSession as a failed row.
    		values.remove("suffix");
    		values.put("suffix", suffix);
    		session.setSuffix(suffix);
    		return database.insert("session", null, values);
    	}
    }
    
    /**
     * Always returns true; the row id from insert is not checked. The actual flag is stored as a
     * boolean, and getLocation reads it back as an integer compared with 1.
     */
    public boolean createLocation(ParkingLocation location, long sessionrow) {
    	ContentValues values = new ContentValues();
    	values.put("sessionrow", sessionrow);
    	values.put("latitude", location.getLatitude());
    	values.put("longitude", location.getLongitude());
    	values.put("accuracy", location.getAccuracy());
    	values.put("time", location.getTime());
    	values.put("actual", location.isActual());
    	database.insert("location", null, values);
    	return true;
    }
    
    /**
     * Inserts one signature row per list entry, all with the same sessionrow. An empty list
     * inserts nothing and still returns true.
     */
    public boolean createSignature(ArrayList<ParkingSignature> signature, long sessionrow) {
    	for(ParkingSignature ap : signature) {
    		ContentValues values = new ContentValues();
    		values.put("mac", ap.getMac());
    		values.put("frequency", ap.getFrequency());
    		values.put("ssid", ap.getSsid());
    		values.put("brr", ap.getBrr());
    		values.put("rssi", ap.getRssi());
    		values.put("sessionrow", sessionrow);
    		database.insert("signature", null, values);
    	}
    	return true;
    }
    
    /**
     * Returns a list of the session ids that have status 1 (finished). 
     */
    public ArrayList<Long> getFinishedSessionIds() {
    	String[] columns = {"_id"};
    	// Only status 1 matches; sessions with any other status are left out.
    	Cursor cursor = database.query("session", columns, "status=1", null, null, null, null);
    	ArrayList<Long> ids = new ArrayList<Long>();
    	if(cursor !=null) {
	    	// On an empty result isAfterLast is true at once, so the loop does not run and an
	    	// empty list is returned.
	    	cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				try {
					// A row whose read throws IllegalArgumentException is skipped, and the loop
					// goes on to the next row.
					ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
				} catch(IllegalArgumentException illegalargumentexception) {
				}
				cursor.moveToNext();
			}
			cursor.close();
    	}
    	return ids;
    }
    
    /**
     * Returns the sessions whose status is not 0 (running).
     */
    public ArrayList<ParkingSession> getNonRunningSessions() {
    	ArrayList<ParkingSession> sessions = new ArrayList<ParkingSession>();
    	// Matches every status other than 0, so status 1 and any other non-zero value are
    	// returned.
    	Cursor cursor = database.query("session", null, "status!=0", null, null, null, null);
    	if(cursor!=null) {
    		cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				ParkingSession p = new ParkingSession();
				try {
					p.setRowid(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		    		p.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
		    		p.setStarttime(cursor.getLong(cursor.getColumnIndexOrThrow("start")));
		    		// end and return are read only when not NULL; for a NULL column the setter is
		    		// not called and the ParkingSession keeps its default.
		    		if(!cursor.isNull(cursor.getColumnIndexOrThrow("end"))) {
			    		p.setEndtime(cursor.getLong(cursor.getColumnIndexOrThrow("end")));
		    		}
		    		if(!cursor.isNull(cursor.getColumnIndexOrThrow("return"))) {
		    			p.setReturntime(cursor.getLong(cursor.getColumnIndexOrThrow("return")));
		    		}
		    		p.setHours(cursor.getInt(cursor.getColumnIndexOrThrow("hours")));
		    		p.setMinutes(cursor.getInt(cursor.getColumnIndexOrThrow("minutes")));
		    		p.setCost(cursor.getFloat(cursor.getColumnIndexOrThrow("cost")));
		    		p.setScancount(cursor.getInt(cursor.getColumnIndexOrThrow("scancount")));
		    		p.setScantime(cursor.getDouble(cursor.getColumnIndexOrThrow("scantime")));
		    		p.setDataversion(cursor.getInt(cursor.getColumnIndexOrThrow("dataversion")));
		    		p.setSuffix(cursor.getLong(cursor.getColumnIndexOrThrow("suffix")));
		    		// A session is added only after every column was read. If
		    		// getColumnIndexOrThrow throws for a missing column, that row is dropped and
		    		// scanning continues.
		    		sessions.add(p);
				} catch(IllegalArgumentException illegalargumentexception) {
				}
				cursor.moveToNext();
    		}
			cursor.close();
    	}
    	return sessions;
    }
    
    /**
     * Changes only the status column; the two methods below follow the same pattern for return and
     * end.
     */
    public void putSessionStatus(long session_row, int status) {
    	ContentValues values = new ContentValues();
    	values.put("status", status);
    	database.update("session", values, "_id=" + session_row, null);
    }
    
    public void putSessionReturnTime(long session_row, long time) {
    	ContentValues values = new ContentValues();
    	values.put("return", time);
    	database.update("session", values, "_id=" + session_row, null);
    }
    
    public void putSessionFinishTime(long session_row, long time) {
    	ContentValues values = new ContentValues();
    	values.put("end", time);
    	database.update("session", values, "_id=" + session_row, null);
    }
    
    public ParkingSession getSession(long rowid) {
    	// A new ParkingSession is returned even when no row matches; its fields are then whatever
    	// the no-argument constructor sets.
    	ParkingSession p = new ParkingSession();
    	Cursor cursor =
    			database.query("session", null, "_id='"+rowid+"'", null, null, null, null);
    	if(cursor!=null) {
	    	if(cursor.getCount()>0) {
	    		// Only the first matching row is read.
	    		cursor.moveToFirst();
	    		p.setRowid(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
	    		p.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
	    		p.setStarttime(cursor.getLong(cursor.getColumnIndex("start")));
	    		if(!cursor.isNull(cursor.getColumnIndexOrThrow("return"))) {
		    		p.setReturntime(cursor.getLong(cursor.getColumnIndexOrThrow("return")));
	    		}
	    		if(!cursor.isNull(cursor.getColumnIndexOrThrow("end"))) {
		    		p.setEndtime(cursor.getLong(cursor.getColumnIndexOrThrow("end")));
	    		}
	    		p.setHours(cursor.getInt(cursor.getColumnIndexOrThrow("hours")));
	    		p.setMinutes(cursor.getInt(cursor.getColumnIndexOrThrow("minutes")));
	    		p.setCost(cursor.getFloat(cursor.getColumnIndexOrThrow("cost")));
	    		p.setScancount(cursor.getInt(cursor.getColumnIndexOrThrow("scancount")));
	    		p.setScantime(cursor.getDouble(cursor.getColumnIndexOrThrow("scantime")));
	    		p.setDataversion(cursor.getInt(cursor.getColumnIndexOrThrow("dataversion")));
	    		p.setSuffix(cursor.getLong(cursor.getColumnIndexOrThrow("suffix")));
		    }
	    	cursor.close();
    	}
    	return p;
    }
    
    public ParkingLocation getLocation(long session_row) {
    	Cursor cursor =
    			database.query("location", null, "sessionrow='"+session_row+"'", null, null, null, null);
    	// Returned as created if the query yields no cursor or a column is missing.
    	ParkingLocation l = new ParkingLocation();
    	if(cursor!=null) {
	    	// Only the first matching row is read; the query itself does not limit the count.
	    	cursor.moveToFirst();
    		try {
	    		int val = cursor.getInt(cursor.getColumnIndexOrThrow("actual"));
	    		// The stored integer becomes a boolean: 1 gives true, any other value false.
	    		l.setActual(val == 1);
	    		l.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
	    		l.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
	    		l.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")));
	    		l.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
    		} catch (IllegalArgumentException illegalargumentexception) {
    			
    		}
    		cursor.close();
    	}
    	return l;
    }
        
    public ArrayList<ParkingSignature> getSignature(long session_row) {
    	Cursor cursor =
    			database.query("signature", null, "sessionrow='"+session_row+"'", null, null, null, null);
    	ArrayList<ParkingSignature> signature = new ArrayList<ParkingSignature>();
    	if(cursor!=null) {
	    	cursor.moveToFirst();
	
			while(!cursor.isAfterLast()) {
				ParkingSignature s = new ParkingSignature();
				try {
					s.setSessionrow(cursor.getLong(cursor.getColumnIndexOrThrow("sessionrow")));
		    		s.setMac(cursor.getString(cursor.getColumnIndexOrThrow("mac")));
		    		s.setSsid(cursor.getString(cursor.getColumnIndexOrThrow("ssid")));
		    		s.setFrequency(cursor.getFloat(cursor.getColumnIndexOrThrow("frequency")));
		    		s.setBrr(cursor.getFloat(cursor.getColumnIndexOrThrow("brr")));
		    		s.setRssi(cursor.getFloat(cursor.getColumnIndexOrThrow("rssi")));
				} catch(IllegalArgumentException illegalargumentexception) {
					// A missing column empties the whole list and stops the scan, so callers get
					// either every signature row read so far or none.
					signature.clear();
					break;
				}
				signature.add(s);
				cursor.moveToNext();
			}
			cursor.close();
    	}
    	return signature;
    }
}
