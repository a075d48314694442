/*
 * Keeps the app's SQLite data in one database file under the app's files directory, copied from a
 * bundled asset the first time and then opened into a shared static handle. Callers must run
 * initialize with a Context, then createDataBase and openDataBase, before any read or write
 * method, because those methods all go through the static database field, which only openDataBase
 * sets. Rows of the Profiles, Images and HermesImages tables are mapped to and from model objects:
 * enum states are stored as ordinals, Calendars as epoch milliseconds and booleans as 0 or 1.
 * Every update and delete finds its rows by the path column. Loading profiles also loads each
 * profile's images.
 */
package com.selrenor.appocrcustomer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.HermesImage;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class DatabaseHandler extends SQLiteOpenHelper
{
	/**
	 * Raising this number makes the helper call onUpgrade once, when it next opens a database
	 * whose stored version is lower.
	 */
	private static final int DB_VERSION = 5;
	
	/**
	 * Set only when the single instance is built, as the files directory plus "/database/"; it
	 * ends in a slash so that path plus INTERNAL_DB_NAME is a full file path.
	 */
	private static String path;
	private static String DB_NAME = "selrenor.sqlite";
	private static String INTERNAL_DB_NAME = "selrenor_DB";
	
	/**
	 * Handle shared by every query method; it stays null until openDataBase runs, and since it is
	 * static it outlives a reset done by initialize.
	 */
	private static SQLiteDatabase database;
	private static Context context;
	 
	private static DatabaseHandler instance = null;
	
	/**
	 * Dropping the old instance forces getInstance to build a new helper bound to the new context
	 * and to recompute path from it.
	 */
	public static void initialize(Context _context)
	{
		instance = null;
		context = _context;
		getInstance();
	}
	
	/**
	 * Builds the instance lazily from the static context, so initialize must have run first or
	 * context.getFilesDir() throws a NullPointerException.
	 */
	public static DatabaseHandler getInstance() 
	{
		if(instance == null)
		{
			instance = new DatabaseHandler();
            path = context.getFilesDir().getPath()+"/database/";
		}
		return instance;
	}
  
    private DatabaseHandler() 
    {
    	super(context, INTERNAL_DB_NAME, null, DB_VERSION);
    }
    
    /**
     * Left empty because the schema comes from the asset file that copyDataBase writes, not from
     * SQL run here.
     */
    @Override
	public void onCreate(SQLiteDatabase db) 
    {
	}

	/**
	 * Ignores the db it is given and opens the file under path directly. Each column is added only
	 * when isFieldExist reports it missing, so running this on an already upgraded file changes
	 * nothing. Existing rows get repetitions_count 1 and null in the three text columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		SQLiteDatabase myDB = SQLiteDatabase.openDatabase(path+INTERNAL_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
		
		if(!isFieldExist(myDB, "Images", "repetitions_count"))
		{
			String consulta = "ALTER TABLE Images ADD Column repetitions_count INTEGER DEFAULT 1";
  			myDB.execSQL(consulta);
		}
		
		if(!isFieldExist(myDB, "Images", "rejection_reason"))
		{
			String consulta = "ALTER TABLE Images ADD Column rejection_reason VARCHAR";
  			myDB.execSQL(consulta);
		}
		
		if(!isFieldExist(myDB, "Images", "id_comercializadora"))
		{
			String consulta = "ALTER TABLE Images ADD Column id_comercializadora VARCHAR";
  			myDB.execSQL(consulta);
		}
		
		if(!isFieldExist(myDB, "Images", "id_hub"))
		{
			String consulta = "ALTER TABLE Images ADD Column id_hub VARCHAR";
  			myDB.execSQL(consulta);
		}
		
		myDB.close();
	}
	
	/**
     * Comprueba si un campo existe dentro de una tabla en la base de datos.
     * @param db
     * @param tableName
     * @param fieldName
     * @return true-existe el campo, false-no existe el campo.
     */
    private boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) 
    {
        boolean isExist = false;
        Cursor res = null;
        try 
        {
        	// LIMIT 1 keeps the query cheap; the cursor still reports the table's column names
        	// even when the table has no rows. Any failure, such as a missing table, leaves the
        	// result false.
        	String consulta = "Select * from "+tableName+" limit 1";
        	
            res = db.rawQuery(consulta, null);
            isExist = res.getColumnIndex(fieldName) != -1;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            if(res != null) 
            {
            	try
            	{
            		res.close();
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            }
        }
        return isExist;
    }
    
    @Override
    public synchronized void close()
    {
    	// The handle from openDataBase is separate from the helper's own connections, so it is
    	// closed here before super.close() closes those.
    	if(database != null)
    	{
    		database.close();
    	}
    	
    	super.close();
    }
    
    /**
     * If the file is already there, getWritableDatabase lets the helper check the stored version
     * and run onUpgrade when needed; otherwise the asset is copied into place.
     */
    public void createDataBase() throws IOException
    {
    	boolean dbExist = checkDataBase();

    	if(dbExist)
    	{
    		getWritableDatabase();
    	}
    	else
    	{
    		this.getReadableDatabase();
        	
	        try 
	        {
	        	copyDataBase(); 
	        } 
	        catch (IOException e) 
	        {
	        	// The IOException is turned into an Error, which is unchecked, so a caller that
	        	// catches only the declared IOException will not catch this failure.
	        	throw new Error("Error copying database");
	        }
    	}
    }
    
    /**
     * Tests for the file by trying to open it read-write under path; a SQLiteException means it
     * could not be opened and the result is false.
     */
    private boolean checkDataBase()
    {
    	SQLiteDatabase checkDB = null;
    	
    	try
    	{
    		String myPath = path+INTERNAL_DB_NAME;
    		
    		// Usado para probar cuando la BBDD se sobreescribe
    		if(DataModel.getInstance().isDeleteDataBaseForTestPurpousesEnabled())
    		{
    			File dbFile = new File(path, INTERNAL_DB_NAME);
    			dbFile.delete();
    		}
    		
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    	}
    	catch(SQLiteException e)
    	{
    		//database does't exist yet. 
    	}

    	if(checkDB != null)
    	{
    		// Closed at once, since the probe is only a yes or no check and the real handle comes
    		// from openDataBase.
    		checkDB.close();
    	}

    	return checkDB != null;
    }
    
    private void copyDataBase() throws IOException
    {
    	//Open your local db as the input stream
    	InputStream myInput = context.getAssets().open(DB_NAME);

    	// Creates the database folder on first run; FileOutputStream then creates the file or
    	// truncates an existing one.
    	new File(path).mkdirs();
    	File dbFile = new File(path, INTERNAL_DB_NAME);
    	
    	//Open the empty db as the output stream
    	OutputStream myOutput = new FileOutputStream(dbFile);

    	try {
    		//transfer bytes from the inputfile to the outputfile
    		byte[] buffer = new byte[1024];
    		int length;
    		// Copies in chunks of up to 1024 bytes until read returns -1 at the end of the asset.
    		while ((length = myInput.read(buffer))>0)
    		{
    			myOutput.write(buffer, 0, length);
    		}

    		myOutput.flush();
    	} finally {
    		//Close the streams, also after a failed copy
    		myOutput.close();
    		myInput.close();
    	}
    }
    
    /**
     * Returns false when openDataBase has never run or any check throws.
     */
    public boolean isOpen()
    {
    	boolean isOpen = false;
    	try
    	{
	    	if(database != null)
	    	{
		    	isOpen = database.isOpen();
	    	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return isOpen;
    }

	/**
	 * Must follow createDataBase so the file exists; if it is missing, openDatabase throws and
	 * database keeps its earlier value.
	 */
	public void openDataBase() throws SQLException
	{
		database = SQLiteDatabase.openDatabase(path+INTERNAL_DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	/**
	 * Fields are read by position in the projection, so any column added or moved in the array
	 * needs its getter index changed to match. A state value outside Profile.State throws, and the
	 * catch then returns only the profiles read so far.
	 */
	public ArrayList<Profile> getProfiles()
	{
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		try
		{
			Cursor cursor = database.query("Profiles", new String[]{"id", 
								"name", 
								"cups", 
								"model", 
								"state", 
								"date", 
								"serial", 
								"path",
								"notification_hour",
								"notification_hour_enabled"},
					null, 
					null, 
					null, 
					null, 
					null);
			
			if(cursor.moveToFirst())
			{
				do
				{
					Profile profile = new Profile();
					
					profile.setId(cursor.getString(0));
					profile.setName(cursor.getString(1));
					profile.setCups(cursor.getString(2));
					profile.setModel(cursor.getString(3));
					profile.setState(Profile.State.values()[cursor.getInt(4)]);
					Calendar date = Calendar.getInstance();
					date.setTimeInMillis(cursor.getLong(5));
					profile.setDate(date);
					profile.setSerial(cursor.getString(6));
					profile.setPath(cursor.getString(7));
					Calendar calendarNotificationHour = Calendar.getInstance();
					calendarNotificationHour.setTimeInMillis(cursor.getLong(8));
					profile.setNotificationHour(calendarNotificationHour);
					// Only the stored value 1 means enabled; any other number gives false.
					profile.setNotificationHourEnabled(cursor.getInt(9) == 1);
					
					// Adds this profile's image rows to the list the profile already holds.
					getImages(profile);
					
					profiles.add(profile);
				}
				while(cursor.moveToNext());
			}
			
			cursor.close();
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return profiles;
	}
	
	/**
	 * Any exception, such as a null date or notification hour, is printed and swallowed, so no row
	 * is inserted and the caller is not told.
	 */
	public void addProfile(Profile profile)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("id", profile.getId());
			cv.put("name", profile.getName());
			cv.put("cups", profile.getCups());
			cv.put("model", profile.getModel());
			cv.put("state", profile.getState().ordinal());
			cv.put("date", profile.getDate().getTimeInMillis());
			cv.put("serial", profile.getSerial());
			cv.put("path", profile.getPath());
			cv.put("notification_hour", profile.getNotificationHour().getTimeInMillis());
			if(profile.isNotificationHourEnabled())
			{
				cv.put("notification_hour_enabled", 1);
			}
			else
			{
				cv.put("notification_hour_enabled", 0);
			}
			database.insert("Profiles", null, cv);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The row is found by the object's current path, so if the path was changed on the object, no
	 * stored row matches and nothing is updated. Unlike addProfile, exceptions reach the caller.
	 */
	public void updateProfile(Profile profile)
	{
		ContentValues cv = new ContentValues();
		cv.put("id", profile.getId());
		cv.put("name", profile.getName());
		cv.put("cups", profile.getCups());
		cv.put("model", profile.getModel());
		cv.put("state", profile.getState().ordinal());
		cv.put("date", profile.getDate().getTimeInMillis());
		cv.put("serial", profile.getSerial());
		cv.put("path", profile.getPath());
		cv.put("notification_hour", profile.getNotificationHour().getTimeInMillis());
		if(profile.isNotificationHourEnabled())
		{
			cv.put("notification_hour_enabled", 1);
		}
		else
		{
			cv.put("notification_hour_enabled", 0);
		}
		
		String where = "path = ?";
		// String.valueOf turns a null path into the text "null", which is then matched literally.
		database.update("Profiles", cv, where, new String[]{String.valueOf(profile.getPath())});
	}

	/**
	 * Deletes only the images held in the profile's list, each matched by path, and then the
	 * profile row; image rows not loaded into that list stay in the table.
	 */
	public void removeProfile(Profile profile) 
	{
		ArrayList<Image> images = profile.getImages();
		for(Image image : images)
		{
			database.delete("Images", "path = ?", new String[]{String.valueOf(image.getPath())});
		}
		database.delete("Profiles", "path = ?", new String[]{String.valueOf(profile.getPath())});
	}

	public void removeImage(Image image) 
	{
		database.delete("Images", "path = ?", new String[]{String.valueOf(image.getPath())});
	}

	/**
	 * id_comercializadora and id_hub are not written here, so new rows get whatever default those
	 * columns have.
	 */
	public void addImage(Image image) 
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("id", image.getId());
			cv.put("profile_id", image.getProfileId());
			cv.put("state", image.getState().ordinal());
			cv.put("path", image.getPath());
			cv.put("OCR_value", image.getOCRValue());
			if(image.isOCRError())
			{
				cv.put("OCR_error", 1);
			}
			else
			{
				cv.put("OCR_error", 0);
			}
			// Confidence is stored as the text of the double, which getImages parses back with
			// Double.valueOf.
			cv.put("OCR_confidence", String.valueOf(image.getOCRConfidence()));
			cv.put("user_value", image.getUserValue());
			cv.put("server_value", image.getServerValue());
			cv.put("date", image.getDate().getTimeInMillis());
			cv.put("repetitions_count", image.getRepetitionsCount());
			cv.put("rejection_reason", image.getRejection());
			
			database.insert("Images", null, cv);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Appends to the profile's own list and returns that same list, so calling it twice on one
	 * profile adds every image twice. Rows are filtered by the profile's id and come newest first.
	 */
	public ArrayList<Image> getImages(Profile profile)
	{
		ArrayList<Image> images = profile.getImages();
		
		try
		{
			Cursor cursor = database.query("Images", new String[]{"id", 
								"profile_id", 
								"state", 
								"path", 
								"OCR_value", 
								"OCR_error", 
								"OCR_confidence", 
								"user_value",
								"server_value",
								"date",
								"repetitions_count",
								"rejection_reason",
								"id_comercializadora",
								"id_hub"},
					"profile_id = ?", 
					new String[]{String.valueOf(profile.getId())}, 
					null, 
					null, 
					"date DESC");
			
			if(cursor.moveToFirst())
			{
				do
				{
					// A new Calendar for each row, because the image keeps a reference to it and a
					// shared one would give every image the last row's date.
					Calendar calendar = Utils.calendar();
					Image image = new Image();
					
					image.setId(cursor.getString(0));
					image.setProfileId(cursor.getString(1));
					image.setState(Image.State.values()[cursor.getInt(2)]);
					image.setPath(cursor.getString(3));
					image.setOCRValue(cursor.getString(4));
					if(cursor.getInt(5) ==  1)
					{
						image.setOCRError(true);
					}
					else
					{
						image.setOCRError(false);
					}
					// A null confidence makes Double.valueOf throw; the catch stops the loop,
					// leaving only the images read before that row.
					image.setOCRConfidence(Double.valueOf(cursor.getString(6)));
					image.setUserValue(cursor.getString(7));
					image.setServerValue(cursor.getString(8));
					
					calendar.setTimeInMillis(cursor.getLong(9));
					image.setDate(calendar);
					image.setRepetitionsCount(cursor.getInt(10));
					image.setRejection(cursor.getString(11));
					image.setIdComercializadora(cursor.getString(12));
					image.setIdHub(cursor.getString(13));
					
					images.add(image);
				}
				while(cursor.moveToNext());
			}
			
			cursor.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return images;
	}

	/**
	 * Matched by path like updateProfile; id_comercializadora and id_hub are left out, so their
	 * stored values stay as they were.
	 */
	public void updateImage(Image image)
	{
		ContentValues cv = new ContentValues();
		cv.put("id", image.getId());
		cv.put("profile_id", image.getProfileId());
		cv.put("state", image.getState().ordinal());
		cv.put("path", image.getPath());
		cv.put("OCR_value", image.getOCRValue());
		if(image.isOCRError())
		{
			cv.put("OCR_error", 1);
		}
		else
		{
			cv.put("OCR_error", 0);
		}
		cv.put("OCR_confidence", String.valueOf(image.getOCRConfidence()));
		cv.put("user_value", image.getUserValue());
		cv.put("server_value", image.getServerValue());
		cv.put("date", image.getDate().getTimeInMillis());
		cv.put("repetitions_count", image.getRepetitionsCount());
		cv.put("rejection_reason", image.getRejection());
		
		String where = "path = ?";
		database.update("Images", cv, where, new String[]{String.valueOf(image.getPath())});
	}

	/**
	 * Reads every HermesImages row, newest first, with states decoded through Image.State.
	 */
	public ArrayList<HermesImage> getHermesImages() 
	{
		ArrayList<HermesImage> images = new ArrayList<HermesImage>();
		try
		{
			Cursor cursor = database.query("HermesImages", new String[]{"id", 
								"profile_id", 
								"state", 
								"path", 
								"OCR_value",
								"OCR_error",
								"OCR_confidence",
								"user_value",
								"server_value",
								"serial",
								"model",
								"brand",
								"oper_id",
								"oper_name",
								"cups",
								"date"},
					null, 
					null, 
					null, 
					null, 
					"date DESC");
			
			if(cursor.moveToFirst())
			{
				do
				{
					HermesImage image = new HermesImage();
					
					image.setId(cursor.getString(0));
					image.setProfileId(cursor.getString(1));
					image.setState(Image.State.values()[cursor.getInt(2)]);
					image.setPath(cursor.getString(3));
					image.setOCRValue(cursor.getString(4));
					if(cursor.getInt(5) ==  1)
					{
						image.setOCRError(true);
					}
					else
					{
						image.setOCRError(false);
					}
					image.setOCRConfidence(Double.valueOf(cursor.getString(6)));
					image.setUserValue(cursor.getString(7));
					image.setServerValue(cursor.getString(8));
					// The serial column holds the meter id.
					image.setMeterId(cursor.getString(9));
					image.setModel(cursor.getString(10));
					image.setBrand(cursor.getString(11));
					image.setOperId(cursor.getString(12));
					image.setOperName(cursor.getString(13));
					image.setCups(cursor.getString(14));
					Calendar calendar = Utils.calendar();
					calendar.setTimeInMillis(cursor.getLong(15));
					image.setDate(calendar);
					
					images.add(image);
				}
				while(cursor.moveToNext());
			}
			
			cursor.close();
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return images;
	}

	public void addHermesImage(HermesImage image)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("id", image.getId());
			cv.put("profile_id", image.getProfileId());
			cv.put("state", image.getState().ordinal());
			cv.put("path", image.getPath());
			// Insert stores the original OCR value, while updateHermesImage writes getOCRValue
			// into the same column.
			cv.put("OCR_value", image.getOCRValueOriginal());
			if(image.isOCRError())
			{
				cv.put("OCR_error", 1);
			}
			else
			{
				cv.put("OCR_error", 0);
			}
			cv.put("OCR_confidence", String.valueOf(image.getOCRConfidence()));
			cv.put("user_value", image.getUserValue());
			cv.put("server_value", image.getServerValue());
			cv.put("serial", image.getMeterId());
			cv.put("model", image.getModel());
			cv.put("brand", image.getBrand());
			cv.put("oper_id", image.getOperId());
			cv.put("oper_name", image.getOperName());
			cv.put("cups", image.getCups());
			cv.put("date", image.getDate().getTimeInMillis());
			
			database.insert("HermesImages", null, cv);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void updateHermesImage(HermesImage image)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("id", image.getId());
			cv.put("profile_id", image.getProfileId());
			cv.put("state", image.getState().ordinal());
			cv.put("path", image.getPath());
			cv.put("OCR_value", image.getOCRValue());
			if(image.isOCRError())
			{
				cv.put("OCR_error", 1);
			}
			else
			{
				cv.put("OCR_error", 0);
			}
			cv.put("OCR_confidence", String.valueOf(image.getOCRConfidence()));
			cv.put("user_value", image.getUserValue());
			cv.put("server_value", image.getServerValue());
			cv.put("serial", image.getMeterId());
			cv.put("model", image.getModel());
			cv.put("brand", image.getBrand());
			cv.put("oper_id", image.getOperId());
			cv.put("oper_name", image.getOperName());
			cv.put("cups", image.getCups());
			cv.put("date", image.getDate().getTimeInMillis());
			
			String where = "path = ?";
			database.update("HermesImages", cv, where, new String[]{String.valueOf(image.getPath())});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes every HermesImages row whose path equals the image's path.
	 */
	public void removeHermesImage(HermesImage image) 
	{
		database.delete("HermesImages", "path = ?", new String[]{String.valueOf(image.getPath())});
	}
}
