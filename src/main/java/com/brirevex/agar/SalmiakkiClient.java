/*
 * Records analytics events in a local SQLite database and uploads them in batches over HTTP.
 * addEntry queues each insert on the SlowOperations thread. Each insert opens the database, tags
 * the row with the process-wide session id and closes it again. Once superproperties are set, an
 * insert also schedules the dispatch Runnable. Dispatch sends the oldest events with the
 * superproperties merged in, deletes them only on HTTP 200, and otherwise retries later. init
 * purges sessions whose last event is older than the expiration window, together with their
 * events.
 */
package com.brirevex.agar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class SalmiakkiClient {
	
	static final int version = 1;
	private static SQLiteDatabase db;
	/**
	 * Applied only when the stored user_version differs from the value set by the last statement,
	 * so a new file gets its tables once. The trigger refreshes a session's last_time_stamp, in
	 * epoch seconds, on every event insert, and init's purge compares against that column.
	 */
	static final String[] schema = {
		"CREATE TABLE session (" +
		"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"first_time_stamp INTEGER DEFAULT (strftime('%s', 'now')), " +
		"last_time_stamp INTEGER DEFAULT (strftime('%s', 'now')), " +
		"dummy" +
		")",
		"CREATE TABLE event(" +
		"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"session_id INTEGER, json_text STRING" +
		")",
		"CREATE TRIGGER session_update_timestamp " +
		"AFTER INSERT ON event " +
		"BEGIN UPDATE session SET last_time_stamp=strftime('%s', 'now') WHERE session.id=NEW.session_id ;" +
		" END",
		"PRAGMA user_version=77",
	};
	
	/**
	 * Row id of this process's session, inserted on the first openDatabase and reused afterwards;
	 * -1 means it has not been created yet.
	 */
	private static long session = -1;
	
	/**
	 * Extra top-level fields for each upload. While this is null, inserts do not schedule a
	 * dispatch.
	 */
	private static JSONObject superproperties;
	private static class AddEntryTask implements Runnable {
		String name;
		JSONObject properties;
		
		AddEntryTask(String name, JSONObject properties) {
			this.name = name;
			this.properties = properties;
		}
		
		public void run() {
			SalmiakkiClient.addEntryToDb(name, properties);
		}
		
		public String toString() { return "Adding event " + name + " to analytics database"; }
	}
	
	static void addEntry(String event, JSONObject properties) {
		AddEntryTask task = new AddEntryTask(event, properties);
		SlowOperations.call(task);
	}
	
	private static void addEntryToDb(String event, JSONObject properties) {
		JSONObject json = new JSONObject();
		try {
			// Copies the caller's properties and then sets event, so a property named event is
			// overwritten. A null properties object throws and is only logged, and nothing is
			// stored.
			for(Iterator<String> i = properties.keys(); i.hasNext(); ) {
				String key = i.next();
				json.put(key, properties.get(key));
			}
			json.put("event", event);
			try {
				openDatabase();
				ContentValues values = new ContentValues();
				values.put("session_id", session);
				values.put("json_text", json.toString());
				db.insert("event", null, values);
				if(superproperties != null) {
					// Scheduled with ifabsent set, so a burst of inserts queues at most one
					// pending dispatch.
					SlowOperations.call(dispatch, Agar.timeTransform(Analytics.ANALYTICS_DISPATCH_INTERVAL), true);
            	}
	        } finally {
	        	closeDatabase();
	        }
		} catch(Exception e) { Agar.LogDebug("salmiakki.addEntry", e); }
			
	}
	
	private static void closeDatabase() {
		if(db != null) {
			db.close();
			db = null;
		}
		
	}

	/**
	 * Only a dispatch that is already waiting is pulled forward to run now. With none queued,
	 * nothing is sent.
	 */
	static void dispatchImmediate() {
		if(SlowOperations.hasRunnable(dispatch)) {
			SlowOperations.removeRunnable(dispatch);
			SlowOperations.call(dispatch, 0, false);
		}
	}
	
	static void init() {
		try {
			openDatabase();
			db.beginTransaction();
			Cursor c = null;
			try {
				// Selects sessions whose last event is older than now, in epoch seconds, minus the
				// expiration. Each session's events are deleted first, then its row, all inside
				// one transaction.
				c = db.query("session", new String[] {"id"},
					"last_time_stamp<" + Long.toString(System.currentTimeMillis()/1000 - Agar.timeTransform(Analytics.SALMIAKKI_EXPIRATION)),
					null, null, null, null);
				while(c.moveToNext()) {
					long stale_session_id = c.getLong(0);
					Agar.LogDebug("Purging session id %s", stale_session_id);
					Agar.LogDebug("Deleted %s rows", db.delete("event", "session_id=" + Long.toString(stale_session_id), null));
					db.delete("session", "id="+Long.toString(stale_session_id), null);
				}
				c.close();
				db.setTransactionSuccessful();
			} finally {
				if(c != null)
					c.close();
				db.endTransaction();
			}
		} finally {
			closeDatabase();
		}
	}

	private static void openDatabase()  {
		try {
			// The database is reopened for every operation and closed by the caller's finally
			// through closeDatabase; db is the shared static handle.
			db = Agar.mApp.openOrCreateDatabase(String.format("brirevex.%s.db", Integer.toString(version)), Context.MODE_PRIVATE, null);
		} catch(SQLiteException e) {
			Agar.LogDebug("cant open db", e);
			throw e;
		}
		if(db.getVersion() != 77) {
			db.beginTransaction();
			try {
				for(String sql: schema)
					db.execSQL(sql);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		// The dummy column lets an insert with no values create a row of defaults.
		if(session < 0) {
			session = db.insert("session", "dummy", null);
		}
	}

	/**
	 * toString reads the fields below to describe upload progress while a dispatch runs.
	 */
	private static Runnable dispatch = new Runnable() {
		// Debugging
		int bytestosend;
		int bytessent;
		HttpURLConnection connection = null;
		JSONArray events = null;
		
		public void run() {
			boolean reschedule = true;
			try {
				if(Agar.mNetworkingPermitted) {
					String url = Analytics.SALMIAKKI_URL;
					
					// Pick a shard based on the distinct id to spread the analytics load.
					if(url.length() == 0) {
						// Picks a shard from the distinct id: an id of 52 gives 52 % 25 = 2, so
						// shard 3. The result is cached in SALMIAKKI_URL for later runs.
						url = String.format(Locale.US, "http://%d.api.events.example/api/v1/events", 1 + Analytics.distinctIdAsInteger() % 25);
						Analytics.SALMIAKKI_URL = url;
					}
					connection = Downloader.getConnectionFor(url);
					
					int res = 0;
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					openDatabase();
					
					// Retrieve the events.
					Cursor eventsq = db.query("event", new String[] {"id", "json_text"}, null, null, null, null, "id ASC", Integer.toString(Analytics.SALMIAKKI_MAX_DISPATCH));
					JSONObject payload = new JSONObject();
					events = new JSONArray();
					long max_idx = -1, i;
					while(eventsq.moveToNext()) {
						max_idx = eventsq.getLong(0);
						events.put(new JSONObject(eventsq.getString(1)));
					}
					// If no rows were read, the early return below still closes the database
					// through finally. It skips the reschedule at the end, though, so dispatching
					// stops until a later insert schedules it.
					eventsq.close();

					/*
					 * If there are no events there's nothing to do.
					 */
					if(events.length() < 1) return;
					payload.put("events", events);
					events = null;

					/*
					 * Merge in the superproperties, if we have any.
					 */
					if(superproperties != null) {
						// Superproperties sit at the top level of the payload, beside events.
						for(Iterator<String> k = superproperties.keys(); k.hasNext(); ) {
							String key = k.next();
							payload.put(key, superproperties.get(key));
						}
					}
					byte[] payloadbytes = payload.toString().getBytes("UTF-8");
					
					connection.setFixedLengthStreamingMode(payloadbytes.length);
					OutputStream out = connection.getOutputStream();
					bytestosend = payloadbytes.length;
					// Writes in HTTP_BLOCK_SIZE chunks and checks the permission before each one;
					// 10000 bytes in 4096-byte blocks go out as 4096, 4096 and 1808. A revoked
					// permission throws, which leaves the rows stored for a retry.
					for(i = 0; i < payloadbytes.length; i += Agar.HTTP_BLOCK_SIZE) {
						if(!Agar.mNetworkingPermitted)
							throw new Exception("networking no longer permitted");
						out.write(payloadbytes, (int)i, (int)Math.min(Agar.HTTP_BLOCK_SIZE, payloadbytes.length-i));
						bytessent += Math.min(Agar.HTTP_BLOCK_SIZE, payloadbytes.length-i);
					}
					res = connection.getResponseCode();
					if(res == 200) {
						// Deletes only rows up to the last id sent, so events inserted during the
						// upload stay for the next batch.
						db.delete("event", "id<=" + Long.toString(max_idx), null);
						reschedule = false;
					} else
						throw new IOException(String.format("Salmiakki got http code %s, expected 200", Integer.toString(res)));
				}
			} catch (Exception e) {
				if (e instanceof IOException ) {
					Agar.LogDebug("Salmiakki dispatcher %s", e.toString());
					} else {
						Agar.LogDebug("Salmiakki dispatcher", e); 						
					}
				// If an error occurred, schedule another dispatch.
			} finally {
				if(connection != null) {
					connection.disconnect();
				}
				closeDatabase();
			}
			// Every failure path, including networking not being permitted, retries after three
			// dispatch intervals.
			if(reschedule)
				SlowOperations.call(dispatch, Agar.timeTransform(Analytics.ANALYTICS_DISPATCH_INTERVAL) * 3, true);
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Dispatching analytics");
			if(connection != null) {
				sb.append(" (Connected)");
				if(events != null) {
					sb.append(" " + events.length() + " events");
					if(bytestosend != 0)
						sb.append(" " + bytessent + "/" + bytestosend +" bytes sent");
				}
			}
			return sb.toString();
		}
	};

	static void setSuperProperties(JSONObject _superProperties) {
		superproperties = _superProperties;
		return;
	}

}
