/*
 * Keeps captured exception reports in a local SQLite queue and hands them back one at a time.
 * insert turns the throwable, metadata, logcat lines and name-value pairs into BLOBs with Java
 * serialization, and stores them with the raw screen bytes, a handled flag and a random id.
 * findOlderExceptionToSend decodes the row with the lowest id into an ExceptionMsg, and delete
 * removes that row by its id. The constructor opens the database and sets up the table, so it has
 * to run before any other call.
 */
package com.torveria.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class DAO {
	
	private SQLiteDatabase db;
	private SecureRandom secureRandom;
	
	protected DAO(Context context) {
		if (db == null) {
			db = context.openOrCreateDatabase("pl-exceptions", Context.MODE_PRIVATE, null);
			db.execSQL("DROP TABLE IF EXISTS exceptions");
			db.execSQL("DROP TABLE IF EXISTS exceptions_screen");
			db.execSQL("DROP TABLE IF EXISTS exceptions_screen2");
			// The column order here matches the indices 0 to 7 that findOlderExceptionToSend reads
			// from its SELECT.
			db.execSQL("CREATE TABLE IF NOT EXISTS exceptions_screen3 (id INTEGER PRIMARY KEY, throwable BLOB, metadata BLOB, logcat BLOB, screen BLOB, handled INTEGER, nameValuePairs BLOB, guid TEXT);");
		}
		secureRandom = new SecureRandom();
	}
	
	/**
	 * Any object inside the maps, the list or the throwable that is not serializable makes
	 * serialize throw an IOException, and then no row is inserted.
	 */
	protected void insert(Throwable throwable, HashMap<String, String> metadata, ArrayList<String> logcat, byte[] screen, boolean handled, HashMap<String, String> nameValuePairs) throws IOException {
		ContentValues contentValues = new ContentValues();
		contentValues.put("throwable", serialize(throwable));
		contentValues.put("metadata",  serialize(metadata));
		contentValues.put("logcat",    serialize(logcat));
		contentValues.put("screen",    screen);
		// Stored as 1 or 0, and turned back into a boolean by comparing with 1 when read.
		contentValues.put("handled",   handled ? 1 : 0);
		contentValues.put("nameValuePairs", serialize(nameValuePairs));
		// 80 random bits written in base 32 give at most 16 characters (80 / 5), and fewer when
		// the leading bits are zero, because a non-negative BigInteger drops leading zeros.
		contentValues.put("guid", new BigInteger(80, secureRandom).toString(32));
		
		db.insert("exceptions_screen3", null, contentValues);
	}
	
	/**
	 * Closing the stream before toByteArray flushes any buffered object data into baos, so the
	 * returned array holds the whole object.
	 */
	protected byte[] serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(baos);
		os.writeObject(obj);
		os.close();
		return baos.toByteArray();
	}
		
	/**
	 * Reverses serialize, and throws ClassNotFoundException when the stored object's class cannot
	 * be loaded.
	 */
	protected Object deserialize(byte[] blob) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(blob));
		Object obj = ois.readObject();
		ois.close();
		return obj;
	}
	
	@SuppressWarnings("unchecked")
	protected List<ExceptionMsg> findOlderExceptionToSend() throws IOException, ClassNotFoundException {
		List<ExceptionMsg> result = new ArrayList<ExceptionMsg>();
		Cursor cursor = db.rawQuery("SELECT id, throwable, metadata, logcat, screen, handled, nameValuePairs, guid FROM exceptions_screen3 order by id limit 1", null);
		try {
			if (cursor.moveToFirst()) {
				do {
					ExceptionMsg msg = new ExceptionMsg();
					msg.setId(cursor.getInt(0));
					msg.setThrowable((Throwable) deserialize(cursor.getBlob(1)));
					msg.setMetadata((HashMap<String, String>) deserialize(cursor.getBlob(2)));
					msg.setLogcat((ArrayList<String>) deserialize(cursor.getBlob(3)));
					msg.setScreen(cursor.getBlob(4));
					msg.setHandled(cursor.getInt(5) == 1);
					// The stored HashMap becomes a list of BasicNameValuePair, in the map's
					// iteration order, which HashMap does not define.
					HashMap<String, String> nameValuePairs = (HashMap<String, String>) deserialize(cursor.getBlob(6));
					ArrayList<NameValuePair> basicNameValuePairs = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> entry : nameValuePairs.entrySet()) {
						basicNameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
					msg.setNameValuePairs(basicNameValuePairs);				
					msg.setGuid(cursor.getString(7));
					result.add(msg);
				} while(cursor.moveToNext());
			}
		} finally {
			// Closing in finally frees the cursor even when a blob fails to deserialize.
			cursor.close();
		}
		return result;
	}
	
	public int findExceptionQueueSize() {
		int result = 0;
		// Gives 0 when the cursor has no first row.
		Cursor cursor = db.rawQuery("SELECT count(id) FROM exceptions_screen3", null);
		if (cursor.moveToFirst()) { 
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}
	
	protected void delete(ExceptionMsg msg) {
		// The message needs the id that findOlderExceptionToSend sets, because getId().toString()
		// is the bound value for the WHERE clause.
		db.delete("exceptions_screen3", "id = ?", new String[]{msg.getId().toString()});
	}
	
	/**
	 * Holds one decoded queue row; its name-value pairs are kept as a list instead of the map that
	 * was stored.
	 */
	protected class ExceptionMsg {
		
		private Integer id;
		private Throwable throwable;
		private HashMap<String, String> metadata;
		private ArrayList<NameValuePair> nameValuePairs;
		private ArrayList<String> logcat;
		private byte[] screen;
		private boolean handled;
		private String guid;
		
	    public Integer getId() {
	        return id;
	    }
	    public void setId(Integer id) {
	        this.id = id;
	    }
		
		public Throwable getThrowable() {
			return throwable;
		}
		public void setThrowable(Throwable throwable) {
			this.throwable = throwable;
		}
		public HashMap<String, String> getMetadata() {
			return metadata;
		}
		public void setMetadata(HashMap<String, String> metadata) {
			this.metadata = metadata;
		}		
		public ArrayList<NameValuePair> getNameValuePairs() {
		    return nameValuePairs;
		}
		public void setNameValuePairs(ArrayList<NameValuePair> nameValuePairs) {
		    this.nameValuePairs = nameValuePairs;
		}
		public ArrayList<String> getLogcat() {
			return logcat;
		}
		public void setLogcat(ArrayList<String> logcat) {
			this.logcat = logcat;
		}
		public byte[] getScreen() {
			return screen;
		}
		public void setScreen(byte[] screen) {
			this.screen = screen;
		}
		public boolean isHandled() {
			return handled;
		}
		public void setHandled(boolean handled) {
			this.handled = handled;
		}
		public String getGuid() {
			return guid;
		}
		public void setGuid(String guid) {
			this.guid = guid;
		}
		
	}
	
}
