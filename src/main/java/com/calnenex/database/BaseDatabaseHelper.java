/*
 * Opens and caches one SQLiteDatabase kept as a file in a caller-given directory on external
 * storage. getWritableDatabase opens or creates the file, and when the stored version is 0 it runs
 * the subclass's onCreate inside a transaction before stamping the target version.
 * getReadableDatabase tries that path first and falls back to a read-only open on SQLiteException.
 * Every method is synchronized and shares the cached handle and the initializing flag, which
 * rejects re-entry while an open is in progress.
 */
package com.calnenex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public abstract class BaseDatabaseHelper {
	private static final String logTag = BaseDatabaseHelper.class
			.getSimpleName();
	private final Context context;
	private final String dbName;
	private final SQLiteDatabase.CursorFactory cursorFactory;
	/**
	 * Cached handle reused while it is open; a newer successful open closes and replaces it.
	 */
	private SQLiteDatabase database = null;
	/**
	 * True only during an open; it blocks recursive opens, such as onCreate calling back into
	 * getWritableDatabase, and it blocks close() mid-open.
	 */
	private boolean initializing = false;
	private final int version;
	private final String dirName;

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onOpen();

	public BaseDatabaseHelper(Context context, String dbName,
                              String dirName) {
		this.context = context;
		this.dbName = dbName;
		this.dirName = dirName;
		this.cursorFactory = null;
		// The target schema version comes from the subclass constant (1).
		this.version = EcgDatabaseHelper.DB_VERSION;
	}

	/**
	 * Opens (and creates on first use) the database in the configured directory.
	 *
	 * @return SQLiteDatabase
	 */
	public final synchronized SQLiteDatabase getWritableDatabase() {
		// A cached read-only handle is not reused here, so a writable open is attempted and, if it
		// succeeds, replaces that handle.
		if ((this.database != null) && (this.database.isOpen())
				&& (!this.database.isReadOnly())) {
			return this.database;
		}
		if (this.initializing) {
			throw new IllegalStateException(
					"getWritableDatabase called recursively");
		}

		boolean success = false;

		SQLiteDatabase db = null;
		try {
			this.initializing = true;
			// Throws SQLiteException when external storage is not mounted.
			File databaseFile = getDatabaseFile(this.dirName, this.dbName);
			String path = databaseFile.getPath();
			db = SQLiteDatabase.openOrCreateDatabase(path,
					this.cursorFactory);
			int currentVersion = db.getVersion();
			// Example: a new file reports 0, so onCreate runs and the version becomes 1, while a
			// file already at 1 skips this block. Any other mismatch only rewrites the number.
			if (currentVersion != this.version) {
				db.beginTransaction();
				try {
					if (currentVersion == 0) {
						onCreate(db);
					}
					// Set inside the transaction, so if onCreate throws, the rollback leaves
					// version 0 and the next call retries creation.
					db.setVersion(this.version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			success = true;
		} finally {
			this.initializing = false;
			// At most one handle stays cached. A failed open closes its own half-opened handle and
			// leaves the cache untouched.
			if (success) {
				if (this.database != null) {
					try {
						this.database.close();
					} catch (Exception ignored) {
					}
				}
				this.database = db;
			} else if (db != null) {
				db.close();
			}
		}
		return db;
	}

	/**
	 * Falls back to a read-only database when it can't be opened for writing.
	 *
	 * @return SQLiteDatabase
	 */
	private synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db;
		// Any open handle is accepted here, writable or not.
		if ((this.database != null) && (this.database.isOpen())) {
			return this.database;
		}
		if (this.initializing) {
			throw new IllegalStateException(
					"getReadableDatabase called recursively");
		}
		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			// Without a name there is no file to retry read-only, so the original error
			// propagates.
			if (this.dbName == null) {
				throw e;
			}
			Log.e(logTag, "Couldn't open " + this.dbName
					+ " for writing (will try read-only):",
					e);
		}
		db = null;
		try {
			this.initializing = true;
			File databaseFile = getDatabaseFile(this.dirName, this.dbName);
			String path = databaseFile.getPath();
			db = SQLiteDatabase.openDatabase(path,
					this.cursorFactory, SQLiteDatabase.OPEN_READONLY);
			// A read-only handle can't run onCreate or set the version, so a file not already at
			// the target is rejected.
			if (db.getVersion() != this.version) {
				throw new SQLiteException(
						"Can't upgrade read-only database from version "
								+ db.getVersion()
								+ " to "
								+ this.version + ": " + path);
			}
			new StringBuilder("Opened ")
					.append(this.dbName).append(" in read-only mode");
			this.database = db;
			return this.database;
		} finally {
			this.initializing = false;
			// Closes the handle only when it did not become the cached one, which happens when the
			// version check threw.
			if ((db != null)
					&& (db != this.database)) {
				db.close();
			}
		}
	}

	private synchronized void close() {
		if (this.initializing) {
			throw new IllegalStateException("Closed during initialization");
		}
		if ((this.database != null) && (this.database.isOpen())) {
			this.database.close();
			this.database = null;
		}
	}

	/**
	 * Throws SQLiteException when external storage is not mounted.
	 *
	 * @param path
	 *            directory of the database
	 * @param name
	 *            database file name
	 * @return File
	 */
	private static File getDatabaseFile(String path, String name) {
		// Creates the directory tree on demand. SQLite creates the file itself.
		if (Environment.getExternalStorageState().equals("mounted")) {
			StringBuilder stringBuilder = new StringBuilder(
					"getDatabasePath  EXTERN_PATH=");
			stringBuilder.append(path).append(",dir=").append(path)
					.append(",name=").append(name);
			File dirfile = new File(path);
			if (!dirfile.exists()) {
				dirfile.mkdirs();
			}
			return new File(path + "/" + name);
		}
		throw new SQLiteException("External storage is not mounted: " + name);
	}

	private static void noOp() {
	}
}
