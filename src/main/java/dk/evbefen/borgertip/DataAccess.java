/*
 * Keeps the app's local state in one SQLite database file and one private SharedPreferences file,
 * with a separate method for each read or write the rest of the app needs. Each method that
 * touches the database holds GlobalState.Lock for the whole operation. It opens the database, runs
 * its query or change and closes it again, so no handle outlives a call and threads take turns.
 * The constructor creates any missing table, while reads and writes on registration, user and
 * attribute adjust an older table layout when a query throws or an insert fails, then retry.
 * Registrations are written as a parent row plus value rows, read back together, then flagged as
 * uploaded or deleted. Settings such as the selected feature, data dictionary, cache time and
 * unique id live in preferences and are committed synchronously.
 */
package dk.evbefen.borgertip;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import dk.evbefen.borgertip.object.AppAdaptation;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.CustomerInfo;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.object.UserInfo;

import java.util.ArrayList;

public class DataAccess {
	
	/**
	 * Database file name shared by every method; openOrCreateDatabase resolves it in the app's
	 * private database directory.
	 */
	private String m_Database = "borgertip.db";
	private Context m_Context;
	/**
	 * One editor, created in the constructor, reused by every setter; each setter calls commit
	 * right after its put, so the value is on disk when the setter returns.
	 */
	private SharedPreferences.Editor m_Editor;
	private SharedPreferences m_Pref;
	
	/**
	 * Runs every create-if-missing statement on each construction, so any new instance can be used
	 * at once; tables that already exist are left untouched even if their columns differ.
	 */
	public DataAccess(Context context) {
		m_Context = context;
		m_Pref = m_Context.getSharedPreferences("BORGERTIP", Context.MODE_PRIVATE);
		m_Editor = m_Pref.edit();
		
		// The lock keeps table creation from interleaving with another thread's open, query or
		// close on the same file.
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			db.execSQL("create table if not exists customer_info (image text not null, image_small text not null, link text not null, data_dictionary_std int not null, data_dictionary_adm int not null, version int not null);");
			db.execSQL("create table if not exists feature (dd int not null, fid int not null, name text not null);");
			db.execSQL("create table if not exists attribute (aid int not null, fid int not null, name text not null, name_mapped text not null, type text not null, val text not null, list_values text not null, required text not null);");
			db.execSQL("create table if not exists attribute_value (aid int not null, mapped text not null, type text not null, val text not null);");
			db.execSQL("create table if not exists user (uid int not null, firstname text not null, lastname text not null, vejnavn text not null, husnr text not null, postnr text not null, by text not null, cpr text not null, phone text not null, email text not null, code text not null);");
			db.execSQL("create table if not exists tip (tid int not null, tip_timestamp text not null, feature text not null, address text not null, status text not null, attributes text not null, tiplog text not null);");
			db.execSQL("create table if not exists picture (tid int not null, attr_name_mapped text not null, path text not null);");
			// The only table with a generated key: addRegistration returns r_id,
			// registration_value rows refer back to it, upload holds 0 or 1 and tip_id holds -1
			// until upload.
			db.execSQL("create table if not exists registration (r_id integer primary key autoincrement, unique_id varchar(60) not null, accuracy varchar(60) not null, customer_id int not null, data_dictionary_id int not null, feature_id int not null, reg_source varchar(30) not null, longitude double not null, latitude double not null, upload int not null, adaptation varchar(10) not null, tip_id int not null, tip_date varchar(20) not null, tip_time varchar(20) not null);");
			db.execSQL("create table if not exists registration_value (r_id int not null, aid int not null, mapped text not null, type text not null, val text not null, upload int not null);");
			db.close();
		}
	}
	
	/**
	 * Sets upload to 1 and replaces the -1 placeholder tip_id with the server's id; an r_id with
	 * no row updates nothing and raises no error.
	 */
	public void updateRegistrationUpload(int r_id, int tip_id) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			ContentValues cv = new ContentValues();
			cv.put("upload", 1);
			cv.put("tip_id", tip_id);
			db.update("registration", cv, "r_id="+r_id, null);
			
			db.close();
		}
	}

	/**
	 * Flags value rows matching both r_id and aid; if several rows share that pair, every one of
	 * them is flagged.
	 */
	public void updateRegistrationValueUpload(int r_id, int aid) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			ContentValues cv = new ContentValues();
			cv.put("upload", 1);
			db.update("registration_value", cv, "r_id="+r_id+" and aid = "+aid, null);
			
			db.close();
		}
	}

	/**
	 * Removes the parent row and then all its value rows, so getRegistrationValues finds nothing
	 * left for that r_id.
	 */
	public void deleteRegistration(int r_id) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			db.delete("registration", "r_id="+r_id, null);
			db.delete("registration_value", "r_id="+r_id, null);
			db.close();
		}
	}
	
	/**
	 * Returns every registration, in whatever order the query yields since none is requested, each
	 * with its attribute values loaded by one extra query per row.
	 */
	public ArrayList<Registration> getRegistrations() {
		synchronized (GlobalState.Lock) {
			ArrayList<Registration> regs = new ArrayList<Registration>();
		
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			try {
				// Naming the adaptation column makes this query throw on a table that lacks it,
				// which sends control to the catch.
				Cursor c = db.query("registration", new String [] {"r_id", "unique_id", "accuracy", "customer_id", "data_dictionary_id", "feature_id", "reg_source", "longitude", "latitude", "upload", "adaptation", "tip_id", "tip_date", "tip_time"}, null, null, null, null, null);
				for (boolean row=c.moveToFirst();row;row=c.moveToNext()) {
					Registration reg = new Registration();
					
					reg.RId = c.getInt(0);
					reg.UniqueId = c.getString(1);
					reg.Accuracy = c.getString(2);
					reg.CustomerId = c.getInt(3);
					reg.DataDictionaryId = c.getInt(4);
					reg.FeatureId = c.getInt(5);
					reg.RegSource = c.getString(6);
					reg.Longitude = c.getDouble(7);
					reg.Latitude = c.getDouble(8);
					reg.Upload = c.getInt(9);
					// The stored text is turned back into an adaptation value by
					// AppAdaptation.getAdaptation.
					reg.adaptation = AppAdaptation.getAdaptation(c.getString(10));
					reg.TipId = c.getInt(11);
					reg.TipDate = c.getString(12);
					reg.TipTime = c.getString(13);
					// The nested call takes GlobalState.Lock again; Java monitors are reentrant,
					// so this thread does not block on itself.
					reg.Attributes = getRegistrationValues(reg.RId);
					regs.add(reg);
				}
		
				c.close();
			} catch(Exception ex) {
				// Old schema without the adaptation column: migrate and read again
				upgradeTableRegistration(db);
				
				// Same read as above after the table has been recreated; if this query throws too,
				// the exception leaves the method.
				Cursor c = db.query("registration", new String [] {"r_id", "unique_id", "accuracy", "customer_id", "data_dictionary_id", "feature_id", "reg_source", "longitude", "latitude", "upload", "adaptation", "tip_id", "tip_date", "tip_time"}, null, null, null, null, null);
				for (boolean row=c.moveToFirst();row;row=c.moveToNext()) {
					Registration reg = new Registration();
					
					reg.RId = c.getInt(0);
					reg.UniqueId = c.getString(1);
					reg.Accuracy = c.getString(2);
					reg.CustomerId = c.getInt(3);
					reg.DataDictionaryId = c.getInt(4);
					reg.FeatureId = c.getInt(5);
					reg.RegSource = c.getString(6);
					reg.Longitude = c.getDouble(7);
					reg.Latitude = c.getDouble(8);
					reg.Upload = c.getInt(9);
					reg.adaptation = AppAdaptation.getAdaptation(c.getString(10));
					reg.TipId = c.getInt(11);
					reg.TipDate = c.getString(12);
					reg.TipTime = c.getString(13);
					reg.Attributes = getRegistrationValues(reg.RId);
					regs.add(reg);
				}
				c.close();
			}
			// Reached from both paths, so the handle is closed whether or not a migration
			// happened.
			db.close();
			
			return regs;
		}
	}

	/**
	 * Returns the value rows for one registration, or an empty list if it has none; each value's
	 * own upload flag is copied.
	 */
	public ArrayList<AttributeInfo> getRegistrationValues(int r_id) {
		synchronized (GlobalState.Lock) {
			ArrayList<AttributeInfo> attrs = new ArrayList<AttributeInfo>();
		
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			Cursor c = db.query("registration_value", new String [] {"aid", "mapped", "type", "val", "upload"}, "r_id="+r_id, null, null, null, null);
			for (boolean row=c.moveToFirst();row;row=c.moveToNext()) {
				AttributeInfo ai = new AttributeInfo();
				ai.AttributeId = c.getInt(0);
				ai.AttributeNameMapped = c.getString(1);
				ai.Type = c.getString(2);
				ai.Value = c.getString(3);
				ai.Upload = c.getInt(4);
				
				attrs.add(ai);
			}
	
			c.close();
			db.close();
			
			return attrs;
		}
	}

	/**
	 * Inserts a not-yet-uploaded registration and returns its new r_id, which callers pass to
	 * addRegistrationValue.
	 */
	public int addRegistration(String unique_id, String accuracy, int customer_id, int data_dictionary_id, int feature_id, String reg_source, double longitude, double latitude, String adaptation) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			ContentValues cv = new ContentValues();
			cv.put("unique_id", unique_id);
			// The column is declared not null, so a null accuracy is stored as an empty string.
			cv.put("accuracy", accuracy == null ? "" : accuracy);
			cv.put("customer_id", customer_id);
			cv.put("data_dictionary_id", data_dictionary_id);
			cv.put("feature_id", feature_id);
			cv.put("reg_source", reg_source);
			cv.put("longitude", longitude);
			cv.put("latitude", latitude);
			cv.put("upload", 0);
			cv.put("adaptation", adaptation);
			// Placeholder until updateRegistrationUpload stores the real tip id.
			cv.put("tip_id", -1);
			String now = Utils.getCurrentTime();
			// Splits the current-time string at fixed offsets: the first 10 characters become the
			// date and everything from index 11 on becomes the time. A 19-character value
			// therefore gives a 10-character date and an 8-character time; a string shorter than
			// 11 characters makes substring throw.
			cv.put("tip_date", now.substring(0, 10));
			cv.put("tip_time", now.substring(11));
			
			int r_id;
			
			try {
				// insertOrThrow throws on failure, as with the old schema, so the catch migrates
				// the table and inserts again.
				r_id = (int)db.insertOrThrow("registration", null, cv);
			} catch (Exception ex) {
				upgradeTableRegistration(db);
				// The retry uses insert, which returns -1 instead of throwing, so r_id is -1 if
				// this attempt fails as well.
				r_id = (int)db.insert("registration", null, cv);
			}
			Utils.log("Registration insert "+r_id);
			
			db.close();
			
			return r_id;
		}
	}

	/**
	 * Adds one value row with upload 0; nothing checks for duplicates, so adding the same aid
	 * twice gives two rows.
	 */
	public void addRegistrationValue(int r_id, int aid, String mapped, String type, String val) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			ContentValues cv = new ContentValues();
			cv.put("r_id", r_id);
			cv.put("aid", aid);
			cv.put("mapped", mapped);
			cv.put("type", type);
			cv.put("val", val);
			cv.put("upload", 0);
			
			db.insert("registration_value", null, cv);
			
			db.close();
		}
	}
	
	/**
	 * Empties all nine tables but keeps their definitions. It also resets the selected data
	 * dictionary to -1, the same value returned when none was ever set; the other preferences are
	 * left as they are.
	 */
	public void clearAll() {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			db.delete("customer_info", null, null);
			db.delete("feature", null, null);
			db.delete("attribute", null, null);
			db.delete("attribute_value", null, null);
			db.delete("user", null, null);
			db.delete("tip", null, null);
			db.delete("picture", null, null);
			db.delete("registration", null, null);
			db.delete("registration_value", null, null);
			
			db.close();
			
			setSelectedDataDictionary(-1);
		}
	}

	/**
	 * Logs every picture row, then returns path, which is never assigned, so the result is the
	 * empty string.
	 */
	public String dumpTable() {
		String path = "";
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			Cursor c = db.query("picture", new String [] {"tid", "attr_name_mapped", "path"}, null, null, null, null, null);
			for (boolean row=c.moveToFirst();row;row=c.moveToNext()) {
				Utils.log(c.getString(0)+" "+c.getString(1)+" "+c.getString(2));
			}
			c.close();

			db.close();
		}
		return path;
	}
	
	/**
	 * Looks up the stored path for a tip and attribute name, returning the empty string when there
	 * is no match.
	 */
	public String getPicture(int tid, String attr_name_mapped) {
		String path = "";
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			// The name is bound as a LIKE pattern, so SQLite matches ASCII letters
			// case-insensitively and treats % and _ as wildcards; String.valueOf turns a null name
			// into the text "null".
			Cursor c = db.query("picture", new String [] {"path"}, "tid="+tid+" and attr_name_mapped like ?", new String [] {String.valueOf(attr_name_mapped)}, null, null, null);
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
			c.close();
			
			db.close();
		}
		return path;
	}
	
	/**
	 * Inserts without checking for an existing row, so repeated calls leave several rows, and
	 * getPicture returns whichever row its query yields first.
	 */
	public void addPicture(int tid, String attr_name_mapped, String path) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			ContentValues cv = new ContentValues();
			cv.put("tid", tid);
			cv.put("attr_name_mapped", attr_name_mapped);
			cv.put("path", path);
			Utils.log("INSERT picture ["+tid+"] ["+attr_name_mapped+"] " + path);
			
			db.insert("picture", null, cv);

			db.close();
		}
	}
	
	public void deleteTip(int tid) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			db.delete("tip", "tid="+tid, null);
			
			db.close();
		}
	}
	
	/**
	 * Returns the tip with this id, or null when none is stored.
	 */
	public TipInfo getTip(int tid) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			TipInfo ti = null;

			// If the same tid was stored more than once, the descending order makes the row with
			// the greatest timestamp text come first and be the one returned.
			Cursor c = db.query("tip", new String [] {"tid", "tip_timestamp", "feature", "address", "status", "attributes", "tiplog"}, "tid="+tid, null, null, null, "tip_timestamp desc");
			if (c.moveToFirst()) {
				ti = new TipInfo();
				ti.TipId = c.getInt(0);
				ti.Timestamp = c.getString(1);
				ti.Feature = c.getString(2);
				ti.Address = c.getString(3);
				ti.Status = c.getString(4);
				ti.Attributes = c.getString(5);
				ti.TipLog = c.getString(6);
			}
			c.close();
			
			db.close();

			return ti;
		}
	}
	
	/**
	 * Returns all stored tips ordered by tip_timestamp descending; the column is text, so this is
	 * plain string order, which matches time order only for fixed-width, most-significant-first
	 * timestamps.
	 */
	public ArrayList<TipInfo> getTips() {
		synchronized (GlobalState.Lock) {
			ArrayList<TipInfo> tips = new ArrayList<TipInfo>();
			
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			Cursor c = db.query("tip", new String [] {"tid", "tip_timestamp", "feature", "address", "status", "attributes", "tiplog"}, null, null, null, null, "tip_timestamp desc");
			for (boolean row=c.moveToFirst();row;row=c.moveToNext()) {
				TipInfo ti = new TipInfo();
				ti.TipId = c.getInt(0);
				ti.Timestamp = c.getString(1);
				ti.Feature = c.getString(2);
				ti.Address = c.getString(3);
				ti.Status = c.getString(4);
				ti.Attributes = c.getString(5);
				ti.TipLog = c.getString(6);
				
				tips.add(ti);
			}
			c.close();
			
			db.close();

			return tips;
		}
	}
	
	/**
	 * Adds every given tip as a new row; rows already in the table stay, so a tid stored before
	 * gains a second row.
	 */
	public void updateTips(ArrayList<TipInfo> tips) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			// One transaction commits all rows together; a failing insert only returns -1, so the
			// loop goes on and the rest is still committed.
			db.beginTransaction();
			for (TipInfo ti : tips) {
				ContentValues cv = new ContentValues();
				cv.put("tid", ti.TipId);
				cv.put("tip_timestamp", ti.Timestamp);
				cv.put("feature", ti.Feature);
				cv.put("address", ti.Address);
				cv.put("status", ti.Status);
				cv.put("attributes", ti.Attributes);
				cv.put("tiplog", ti.TipLog);
				db.insert("tip", null, cv);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			
			db.close();
		}
	}

	/**
	 * Returns the single stored user, kept under uid 0, or null when that row does not exist.
	 */
	public UserInfo getUser() {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			UserInfo ui = new UserInfo();
			
			try {
				// Selecting the address and cpr columns makes this query throw on a user table
				// without them, which sends control to the catch.
				Cursor c = db.query("user", new String [] {"firstname", "lastname", "vejnavn", "husnr", "postnr", "by", "cpr", "phone", "email", "code"}, "uid=0", null, null, null, null);
				if (c.moveToFirst()) {
					// The UserInfo built before the try is replaced here or set to null below, so
					// it is never returned as is.
					ui = new UserInfo();
					ui.FirstName = c.getString(0);
					ui.LastName = c.getString(1);
					ui.StreetName = c.getString(2);
					ui.HouseNo = c.getString(3);
					ui.Postcode = c.getString(4);
					ui.City = c.getString(5);
					ui.CPR = c.getString(6);
					ui.Phone = c.getString(7);
					ui.Email = c.getString(8);
					ui.Code = c.getString(9);
				} else {
					ui = null;
				}
				c.close();
			} catch (Exception ex) {
				// Old schema without the address columns: migrate and read again
				upgradeTableUser(db);
				
				Cursor c = db.query("user", new String [] {"firstname", "lastname", "vejnavn", "husnr", "postnr", "by", "cpr", "phone", "email", "code"}, "uid=0", null, null, null, null);
				if (c.moveToFirst()) {
					ui = new UserInfo();
					ui.FirstName = c.getString(0);
					ui.LastName = c.getString(1);
					ui.StreetName = c.getString(2);
					ui.HouseNo = c.getString(3);
					ui.Postcode = c.getString(4);
					ui.City = c.getString(5);
					ui.CPR = c.getString(6);
					ui.Phone = c.getString(7);
					ui.Email = c.getString(8);
					ui.Code = c.getString(9);
				} else {
					ui = null;
				}
				c.close();
			}
			
			db.close();
			
			return ui;
		}
	}
	
	/**
	 * Writes the single user row with uid 0, updating it if it exists and inserting it otherwise,
	 * so at most one such row is written.
	 */
	public void addUser(UserInfo ui) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
	
			ContentValues cv = new ContentValues();
			boolean exists = false;
			// Only uid is selected, so this existence check works on both the older and the newer
			// table layout.
			Cursor c = db.query("user", new String [] {"uid"}, "uid=0", null, null, null, null);
			if (c.moveToFirst()) {
				exists = true;
			}
			c.close();
					
			cv.put("firstname", ui.FirstName);
			cv.put("lastname", ui.LastName);
			// Street, house number, postcode, city, cpr and code fall back to empty strings to
			// meet their not-null columns; first name, last name, phone and email are stored as
			// given.
			cv.put("vejnavn", ui.StreetName != null ? ui.StreetName : "");
			cv.put("husnr", ui.HouseNo != null ? ui.HouseNo : "");
			cv.put("postnr", ui.Postcode != null ? ui.Postcode : "");
			cv.put("by", ui.City != null ? ui.City : "");
			cv.put("cpr", ui.CPR != null ? ui.CPR : "");
			cv.put("phone", ui.Phone);
			cv.put("email", ui.Email);
			cv.put("code", ui.Code != null ? ui.Code : "");
			
			try {
				if (exists == false) {
					Utils.log("INSERT user");
					// uid is added only for an insert, so an update never changes the key.
					cv.put("uid", 0);
					db.insert("user", null, cv);
				} else {
					Utils.log("Update user");
					db.update("user", cv, "uid=0", null);
				}
			} catch (Exception ex) {
				// Rebuilds the table with the address columns, keeping the existing user row, then
				// repeats the same insert or update.
				upgradeTableUser(db);
				
				if (exists == false) {
					Utils.log("INSERT user");
					cv.put("uid", 0);
					db.insert("user", null, cv);
				} else {
					Utils.log("Update user");
					db.update("user", cv, "uid=0", null);
				}
			}			
			db.close();
		}
	}
	
	/**
	 * Removes every stored tip; getTips then returns an empty list.
	 */
	public void deleteTips() {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			db.delete("tip", null, null);
			
			db.close();
		}
	}
	
	/**
	 * Removes features of every data dictionary, not only the selected one, so getSelectedFeature
	 * returns null until features are stored again.
	 */
	public void deleteFeatures() {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			db.delete("feature", null, null);
			
			db.close();
		}
	}
	
	/**
	 * Removes every attribute definition for all features.
	 */
	public void deleteAttributes() {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			db.delete("attribute", null, null);
			
			db.close();
		}
	}

	public void deleteAttributeValues() {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			// delete with a null where clause returns the number of rows removed, which is logged.
			int deleted = db.delete("attribute_value", null, null);
			Utils.log("Slettede "+deleted+" attribute_value");
			
			db.close();
		}
	}

	/**
	 * Removes all values stored under this attribute id.
	 */
	public void deleteAttributeValue(int aid) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			db.delete("attribute_value", "aid="+aid, null);
			
			db.close();
			Utils.log("Sletter "+aid);
		}
	}

	/**
	 * Returns every stored attribute value; upload is not read, since attribute_value has no such
	 * column.
	 */
	public ArrayList<AttributeInfo> getAttributeValues() {
		synchronized (GlobalState.Lock) {
			ArrayList<AttributeInfo> attrs = new ArrayList<AttributeInfo>();
		
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			Cursor c = db.query("attribute_value", new String [] {"aid", "mapped", "type", "val"}, null, null, null, null, null);
			for (boolean row=c.moveToFirst();row;row=c.moveToNext()) {
				AttributeInfo ai = new AttributeInfo();
				ai.AttributeId = c.getInt(0);
				ai.AttributeNameMapped = c.getString(1);
				ai.Type = c.getString(2);
				ai.Value = c.getString(3);
				
				attrs.add(ai);
			}
			
			c.close();
			
			db.close();
			
			return attrs;
		}
	}
	
	/**
	 * Returns the value for an attribute id, or the empty string when none is stored; if several
	 * rows share the id, the first row the query yields wins.
	 */
	public String getAttributeValue(int aid) {
		synchronized (GlobalState.Lock) {
			String val = "";
			
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
	
			Cursor c = db.query("attribute_value", new String [] {"val"}, "aid="+aid, null, null, null, null);
			if (c.moveToFirst()) {
				val = c.getString(0);
			}
			c.close();
			
			db.close();
			
			return val;
		}
	}
	
	/**
	 * Upsert keyed by aid: updates mapped, type and val when a row exists, otherwise inserts one,
	 * so this method alone never creates a second row for an aid.
	 */
	public void addAttributeValue(int aid, String mapped, String type, String val) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
	
			ContentValues cv = new ContentValues();
			boolean exists = false;
			Cursor c = db.query("attribute_value", new String [] {"aid"}, "aid="+aid, null, null, null, null);
			if (c.moveToFirst()) {
				exists = true;
			}
			c.close();
					
			cv.put("mapped", mapped);
			cv.put("type", type);
			cv.put("val", val);
			if (exists == false) {
				Utils.log("INSERT "+aid+" "+val);
				cv.put("aid", aid);
				db.insert("attribute_value", null, cv);
			} else {
				Utils.log("Update "+aid+" "+val);
				db.update("attribute_value", cv, "aid="+aid, null);
			}
			
			db.close();
		}
	}
	
	/**
	 * Reads one feature's attribute definitions through the caller's open handle. It takes no lock
	 * and never closes the handle, so it must run while the caller holds GlobalState.Lock and
	 * keeps db open, as getSelectedFeature does.
	 */
	private ArrayList<AttributeInfo> getAttributes(SQLiteDatabase db, int fid) {
		ArrayList<AttributeInfo> attributes = new ArrayList<AttributeInfo>();
		
		try {
			Cursor c = db.query("attribute", new String [] {"aid", "fid", "name", "name_mapped", "type", "val", "list_values", "required"}, "fid="+fid, null, null, null, null);
			for (boolean row=c.moveToFirst();row;row=c.moveToNext()) {
				AttributeInfo ai = new AttributeInfo();
				ai.AttributeId = c.getInt(0);
				ai.AttributeNameMapped = c.getString(3);
				ai.FeatureId = c.getInt(1);
				ai.ListValues = c.getString(6);
				ai.Name = c.getString(2);
				ai.Type = c.getString(4);
				ai.Value = c.getString(5);
				ai.Required = c.getString(7);
				attributes.add(ai);
			}
			c.close();
		} catch (Exception ex) {
			// Old schema without the required column: add it and read again
			db.execSQL("alter table attribute add column required text not null default 'normal'");

			Cursor c = db.query("attribute", new String [] {"aid", "fid", "name", "name_mapped", "type", "val", "list_values", "required"}, "fid="+fid, null, null, null, null);
			for (boolean row=c.moveToFirst();row;row=c.moveToNext()) {
				AttributeInfo ai = new AttributeInfo();
				ai.AttributeId = c.getInt(0);
				ai.AttributeNameMapped = c.getString(3);
				ai.FeatureId = c.getInt(1);
				ai.ListValues = c.getString(6);
				ai.Name = c.getString(2);
				ai.Type = c.getString(4);
				ai.Value = c.getString(5);
				ai.Required = c.getString(7);
				attributes.add(ai);
			}
			c.close();
		}
		
		return attributes;
	}
	
	/**
	 * Adds each attribute definition as a new row inside one transaction; existing rows are not
	 * removed first.
	 */
	public void updateAttributes(int data_dictionary_id, ArrayList<AttributeInfo> attributes) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
	
			db.beginTransaction();

			Utils.log("insert new attributes "+attributes.size());
			
			for (AttributeInfo a : attributes) {
				ContentValues cv = new ContentValues();
				cv.put("aid", a.AttributeId);
				cv.put("fid", a.FeatureId);
				cv.put("name", a.Name);
				cv.put("name_mapped", a.AttributeNameMapped);
				cv.put("type", a.Type);
				cv.put("val", a.Value);
				cv.put("list_values", a.ListValues);
				cv.put("required", a.Required);
				// A -1 result from insert is taken as the missing required column: the column is
				// added with default "normal" and the insert is retried once.
				if (db.insert("attribute", null, cv) == -1l) {
					db.execSQL("alter table attribute add column required text not null default 'normal'");
					db.insert("attribute", null, cv);
				}
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();

			db.close();
		}
	}

	/**
	 * Returns the features stored for one data dictionary, or an empty list.
	 */
	public ArrayList<FeatureInfo> getFeatures(int data_dictionary_id) {
		synchronized (GlobalState.Lock) {
			ArrayList<FeatureInfo> features = new ArrayList<FeatureInfo>();
		
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

			Cursor c = db.query("feature", new String [] {"dd", "fid", "name"}, "dd="+data_dictionary_id, null, null, null, null);
			for (boolean row=c.moveToFirst();row;row=c.moveToNext()) {
				FeatureInfo f = new FeatureInfo();
				f.DataDictionaryId = c.getInt(0);
				f.FeatureId = c.getInt(1);
				f.Name = c.getString(2);
				features.add(f);
			}
			c.close();
			
			db.close();
			
			return features;
		}
	}
	
	/**
	 * Adds each feature as a new row in one transaction without clearing old ones; deleteFeatures
	 * is the method that empties the table.
	 */
	public void updateFeatures(int data_dictionary_id, ArrayList<FeatureInfo> features) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
	
			db.beginTransaction();

			Utils.log("insert new features "+features.size());
			
			for (FeatureInfo f : features) {
				ContentValues cv = new ContentValues();
				cv.put("dd", f.DataDictionaryId);
				cv.put("fid", f.FeatureId);
				cv.put("name", f.Name);
				db.insert("feature", null, cv);
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();

			db.close();
		}
	}

	/**
	 * Reads the first customer_info row, or returns null when the table is empty.
	 */
	public CustomerInfo getCustomerInfo() {
		synchronized (GlobalState.Lock) {
			CustomerInfo ci = null;
		
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			Cursor c = db.query("customer_info", new String [] {"image", "image_small", "link", "data_dictionary_std", "data_dictionary_adm", "version"}, null, null, null, null, null);
			if (c.moveToFirst()) {
				ci = new CustomerInfo();
				ci.DataDictionaryAdm = c.getInt(4);
				ci.DataDictionaryStd = c.getInt(3);
				ci.Image = c.getString(0);
				ci.ImageSmall = c.getString(1);
				ci.Link = c.getString(2);
				ci.Version = c.getInt(5);
			}
			
			c.close();
			
			db.close();
			
			return ci;
		}
	}

	/**
	 * Deletes before inserting, so the table holds at most one row after this call and
	 * getCustomerInfo reads that row; both counts are logged.
	 */
	public void updateCustomerInfo(String image, String image_small, String link, int data_dictionary_std, int data_dictionary_adm, int version) {
		synchronized (GlobalState.Lock) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			
			int result = db.delete("customer_info", null, null);
			Utils.log("customer_info delete "+result);
			
			ContentValues cv = new ContentValues();
			cv.put("image", image);
			cv.put("image_small", image_small);
			cv.put("link", link);
			cv.put("data_dictionary_std", data_dictionary_std);
			cv.put("data_dictionary_adm", data_dictionary_adm);
			cv.put("version", version);
			result = (int)db.insert("customer_info", null, cv);
			Utils.log("customer_info insert "+result);
			db.close();
		}
	}
	
	/**
	 * Only the id is stored; getSelectedFeature looks the feature up again on each call.
	 */
	public void setSelectedFeature(int fid) {
		m_Editor.putInt("FID", fid);
		m_Editor.commit();
	}

	/**
	 * Returns null without opening the database when no feature id is stored (-1), and also when
	 * the stored id no longer matches a feature row, for instance after clearAll or
	 * deleteFeatures.
	 */
	public FeatureInfo getSelectedFeature() {
		FeatureInfo feature = null;

		int fid = m_Pref.getInt("FID", -1);
		if (fid != -1) {
			synchronized (GlobalState.Lock) {
				SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
				// Filters by fid only, so if several data dictionaries contain the same fid, the
				// first row the query yields is used.
				Cursor c = db.query("feature", new String [] {"dd", "fid", "name"}, "fid="+fid, null, null, null, null);
				if (c.moveToFirst()) {
					feature = new FeatureInfo();
					feature.DataDictionaryId = c.getInt(0);
					feature.FeatureId = c.getInt(1);
					feature.Name = c.getString(2);
					// Attributes are loaded through the same open handle and under the same lock,
					// before the handle is closed below.
					feature.Attributes = getAttributes(db, feature.FeatureId);
				}
				c.close();
				
				db.close();
			}
		}

		return feature;
	}

	/**
	 * Stores a long under TIP_CACHE; getCacheTime returns 0 until it is first set.
	 */
	public void setCacheTime(long time) {
		m_Editor.putLong("TIP_CACHE", time);
		m_Editor.commit();
	}

	public long getCacheTime() {
		return m_Pref.getLong("TIP_CACHE", 0l);
	}
	
	public void setShowHelpPopups(boolean help) {
		m_Editor.putBoolean("SHOW_HELP", help);
		m_Editor.commit();
	}
	
	/**
	 * Returns true until setShowHelpPopups stores another value.
	 */
	public boolean getShowHelpPopups() {
		return m_Pref.getBoolean("SHOW_HELP", true);
	}
	
	public void setBreadcrum(int id) {
		m_Editor.putInt("BREADCRUM", id);
		m_Editor.commit();
	}
	
	/**
	 * Returns 0 until setBreadcrum has stored a value.
	 */
	public int getBreadcrum() {
		return m_Pref.getInt("BREADCRUM", 0);
	}
	
	public void setSelectedDataDictionary(int id) {
		m_Editor.putInt("SELECTED_DATA_DICTIONARY_ID", id);
		m_Editor.commit();
	}
	
	/**
	 * Returns -1 when no data dictionary is selected, matching the value clearAll writes.
	 */
	public int getSelectedDataDictionary() {
		return m_Pref.getInt("SELECTED_DATA_DICTIONARY_ID", -1);
	}

	/**
	 * Asks the server for a unique id based on the device id and stores it under UNIQUE_ID. Only
	 * preferences are touched, so no database lock is taken.
	 */
	public void updateSavedUniqueId() {
		
		String imei = "PermissionNotGrantedByUser";
		// Runtime check of READ_PHONE_STATE; without it the fixed placeholder text is sent instead
		// of the device id from TelephonyManager.getDeviceId.
		int hasPermission = ContextCompat.checkSelfPermission(m_Context,Manifest.permission.READ_PHONE_STATE);
		if (hasPermission == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		}
		Utils.log("IMEI "+imei);
		
		WebAccess web = new WebAccess(m_Context);
		
		try {
			String unique_id = web.getUniqueId(imei);
			Utils.log(unique_id);
			m_Editor.putString("UNIQUE_ID", unique_id);
			m_Editor.commit();
		} catch (Exception ex) {
			Utils.log(ex.toString());
		}
	}
	
	public void deleteSavedUniqueId() {
		// Writes the same empty default that getSavedUniqueId returns for a missing key, so
		// callers cannot tell a deleted id from one never stored.
		m_Editor.putString("UNIQUE_ID", "");
		m_Editor.commit();
	}

	public String getSavedUniqueId() {
		return m_Pref.getString("UNIQUE_ID", "");
	}

	// Recreates the registration table with the adaptation column, copying the old rows
	private void upgradeTableRegistration(SQLiteDatabase db) {
		Cursor c = db.query("registration", new String [] {"r_id", "unique_id", "accuracy", "customer_id", "data_dictionary_id", "feature_id", "reg_source", "longitude", "latitude", "upload", "is_le34", "tip_id", "tip_date", "tip_time"}, null, null, null, null, null);
		boolean row = c.moveToFirst();
		db.execSQL("drop table registration;");
		db.execSQL("create table if not exists registration (r_id integer primary key autoincrement, unique_id varchar(60) not null, accuracy varchar(60) not null, customer_id int not null, data_dictionary_id int not null, feature_id int not null, reg_source varchar(30) not null, longitude double not null, latitude double not null, upload int not null, adaptation varchar(10) not null, tip_id int not null, tip_date varchar(20) not null, tip_time varchar(20) not null);");
		while (row) {
			ContentValues cv = new ContentValues();
			
			// r_id is copied explicitly so existing registration_value rows still point to their
			// parent after the table is recreated.
			cv.put("r_id", c.getInt(0));
			cv.put("unique_id", c.getString(1));
			cv.put("accuracy", c.getString(2));
			cv.put("customer_id", c.getInt(3));
			cv.put("data_dictionary_id", c.getInt(4));
			cv.put("feature_id", c.getInt(5));
			cv.put("reg_source", c.getString(6));
			cv.put("longitude", c.getDouble(7));
			cv.put("latitude", c.getDouble(8));
			cv.put("upload", c.getInt(9));
			// The column read at index 10 is not copied; every copied row gets the app_dir string
			// resource as its adaptation.
			cv.put("adaptation", m_Context.getResources().getString(R.string.app_dir));
			cv.put("tip_id", c.getInt(11));
			cv.put("tip_date", c.getString(12));
			cv.put("tip_time", c.getString(13));

			db.insert("registration", null, cv);
			
			row = c.moveToNext();
		}
		c.close();
		
	}
	
	// Recreates the user table with the address columns, keeping the existing user
	private void upgradeTableUser(SQLiteDatabase db) {
		Cursor c = db.query("user", new String [] {"firstname", "lastname", "phone", "email", "code"}, "uid=0", null, null, null, null);
		boolean row = c.moveToFirst();
		db.execSQL("drop table user;");
		db.execSQL("create table if not exists user (uid integer not null, firstname text not null, lastname text not null, vejnavn text not null, husnr text not null, postnr text not null, by text not null, cpr text not null, phone text not null, email text not null, code text not null);");
		if (row) {
			ContentValues cv = new ContentValues();
			
			cv.put("uid", 0);
			cv.put("firstname", c.getString(0));
			cv.put("lastname", c.getString(1));
			cv.put("vejnavn", "");
			cv.put("husnr", "");
			cv.put("postnr", "");
			cv.put("by", "");
			cv.put("cpr", "");
			cv.put("phone", c.getString(2));
			cv.put("email", c.getString(3));
			cv.put("code", c.getString(4));

			db.insert("user", null, cv);
		}	
		c.close();
	}
}
