/*
 * Provides the SQLiteOpenHelper for the vendors database, which ships as an asset and is copied
 * into the app's database directory. The constructor stores that directory in the static DB_PATH
 * and then copies the asset over whatever file is already there. getInstance keeps one shared
 * helper. When the framework calls onCreate, createDatabaseIfNecessary probes the file by opening
 * it read-only, and copies the asset only if that probe fails.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ServiceDatabaseHelper extends SQLiteOpenHelper
{
	private final static String DB_NAME = "Vendors.sqlite";
	/**
	 * Each constructor call sets this. getDatabasePath appends DB_NAME directly, so the value must
	 * end with a slash.
	 */
	private static String DB_PATH = "";
	private Context mContext;
	public final static String TABLE_VENDORS = "vendors";
	private static ServiceDatabaseHelper mInstance = null;
	private static final int VERSION = 1;

	public ServiceDatabaseHelper(Context context)
	{
		super(context, DB_NAME, null, VERSION);

		mContext = context;

		// Get database path
		DB_PATH = mContext.getDatabasePath(DB_NAME).getParent() + "/";

		// Copy database from assets
		try
		{

			copyDatabase();
		}

		// Database could not be copied
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Only the first call creates the helper. Later calls return that same helper and ignore ctx.
	 */
	public static ServiceDatabaseHelper getInstance(Context ctx)
	{
		if (mInstance == null)
			mInstance = new ServiceDatabaseHelper(ctx);

		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			createDatabaseIfNecessary();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1)
	{

	}

	public void createDatabaseIfNecessary() throws IOException
	{
		// Shortcut if database already exists
		if (databaseExists())
		{
			return;
		}
		// Make a copy from assets
		else
			copyDatabase();
	}

	private void copyDatabase() throws IOException
	{
		InputStream myInput = mContext.getAssets().open(DB_NAME);
		File file = new File(DB_PATH);
		// The result is not checked. If the directory cannot be created, the FileOutputStream
		// below throws instead.
		boolean mkdirs = file.mkdirs();
		String outFileName = getDatabasePath();
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;

		while ((length = myInput.read(buffer)) > 0)
		{
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	private boolean databaseExists()
	{
		SQLiteDatabase checkDB = null;

		try
		{
			checkDB =
					SQLiteDatabase.openDatabase(getDatabasePath(), null,
							SQLiteDatabase.OPEN_READONLY);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Database does not exist
		}
		finally
		{
			if (checkDB != null)
			{
				checkDB.close();
				// A non-null handle means the open succeeded. Returning from the finally block
				// takes precedence over the false below.
				return true;
			}
		}

		return false;
	}

	private String getDatabasePath()
	{
		return DB_PATH + DB_NAME;
	}
}
