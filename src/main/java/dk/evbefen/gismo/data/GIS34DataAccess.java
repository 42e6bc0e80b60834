/*
 * Caches JSON text and map tiles in the private SQLite database gis34.db, in two tables:
 * json_cache rows looked up by key and tile rows looked up by URL, each stamped with the current
 * time in tid. Every method opens the database, does its work and closes it while holding
 * GIS34MapView.DatabaseLock, so calls from instances sharing that lock run one at a time. The
 * constructor creates both tables before any other method can run. A tile is first stored by
 * insertTile with ok=0, then updateTile replaces its data and sets ok=1, and isAllTilesDownloaded
 * reports whether any row is still at 0.
 */
package dk.evbefen.gismo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.evbefen.openlayers.GIS34MapView;
import dk.evbefen.openlayers.Utils;

/**
 * Database cache handler
 */
public class GIS34DataAccess
{
    //// Fields
    private String m_Database;
    private Context m_Context;
    ////

    /**
     * Constructor
     */
    public GIS34DataAccess(Context context)
    {
        initDB(context);
    }

    private void initDB(Context context)
    {
        // Table creation takes the same lock as every other method, so it cannot overlap a read or
        // write.
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Database name
            m_Database="gis34.db";

            m_Context=context;

            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            // The if-not-exists clauses leave existing tables and rows untouched on repeated
            // construction; neither table declares a unique key, so one row per key or url depends
            // on the callers.
            db.execSQL("create table if not exists json_cache (key text not null, json text not null, tid char(19) not null);");

            // ok is set to 0 by insertTile and to 1 by updateTile, and isAllTilesDownloaded counts
            // the rows still at 0.
            db.execSQL("create table if not exists tile (url text not null, mime_type text not null, data blob not null, tid char(19) not null, ok int not null);");

            db.close();
        }
    }

    /**
     * Insert a tile
     */
    public void insertTile(String url,String mime_type,byte[] data)
    {
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            ContentValues cv = new ContentValues();
            cv.put("url", url);
            cv.put("mime_type", mime_type);
            cv.put("data", data);
            cv.put("tid", Utils.getCurrentTime());
            // A new tile starts at ok=0. insertTile does not look for an existing row, so calling
            // it twice for one url leaves two rows.
            cv.put("ok", 0);

            db.insert("tile", null, cv);

            db.close();
        }
    }

    /**
     * Update a tile
     */
    public void updateTile(String url,byte[] data)
    {
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            ContentValues cv = new ContentValues();
            cv.put("data", data);
            cv.put("tid", Utils.getCurrentTime());
            cv.put("ok", 1);

            // Rewrites data, tid and ok on every row whose url matches; if none match, nothing
            // changes and no row is added.
            db.update("tile", cv, "url = ?", new String[]{url});

            db.close();
        }
    }

    /**
     * Are all tiles downloaded?
     */
    public boolean isAllTilesDownloaded()
    {
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            // Only rows still at ok=0 are fetched; the url column is selected only so the cursor
            // can be counted.
            Cursor c=db.query("tile", new String[]{"url"}, "ok = 0", null, null, null, null);

            boolean ok=false;

            // Zero pending rows gives true, and that includes an empty tile table, so the result
            // is true before any tile is inserted.
            if(c.getCount()==0)
            {

                ok=true;
            }

            c.close();

            db.close();

            return(ok);
        }
    }

    /**
     * Get tile
     */
    public byte[] getTile(String url)
    {
        synchronized (GIS34MapView.DatabaseLock)
        {
            byte[] data=null;

            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            // If several rows share the url, the blob comes from whichever row the query returns
            // first; with no match the method returns null.
            Cursor c=db.query("tile", new String[]{"data"}, "url=?", new String[]{url}, null, null, null);

            if(c.moveToFirst())
            {
                data=c.getBlob(0);
            }

            c.close();

            db.close();

            return(data);
        }
    }

    /**
     * Delete all data
     */
    public void deleteAllData()
    {
        // Clears both tables without dropping them, so this object stays usable afterwards.
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            // Delete all dato from json cache
            db.delete("json_cache", null, null);

            // Delete data tile
            db.delete("tile", null, null);

            db.close();
        }
    }

    /**
     * Delete tile data
     */
    public void deleteTileData()
    {
        // Clears only tiles and keeps json_cache; isAllTilesDownloaded then returns true until new
        // tiles are inserted.
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            // Delete data tile
            db.delete("tile", null, null);

            db.close();
        }
    }

    /**
     * Delete a tile
     */
    public void deleteTile(String url)
    {
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            db.delete("tile", "url=?", new String[]{url});

            db.close();
        }
    }

    /**
     * Get cache item for key
     */
    public GIS34CacheItem getData(String key)
    {
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Stays null when no row has this key, so callers must check the result for null.
            GIS34CacheItem item=null;

            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            // Select data
            Cursor c=db.query("json_cache", new String[]{"key", "json", "tid"}, "key=?", new String[]{key}, null, null, null);

            // Data found?
            if(c.moveToFirst())
            {
                // Create item
                item=new GIS34CacheItem();

                // Get data
                item.Key=c.getString(0);
                item.Json=c.getString(1);
                // tid is turned back into a Calendar by Utils.parseToCalendar; only the first
                // matching row is read.
                item.Time=Utils.parseToCalendar(c.getString(2));
            }

            // Close cursor
            c.close();

            // Close database
            db.close();

            return(item);
        }
    }

    /**
     * Delete cach data
     */
    public void deleteData(String key)
    {
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            // Delete cach data
            db.delete("json_cache", "key=?", new String[]{key});

            db.close();
        }
    }

    /**
     * Insert or updata cach data
     */
    public void addOrUpdateData(String key,String json)
    {
        synchronized (GIS34MapView.DatabaseLock)
        {
            // Open or create database
            SQLiteDatabase db=m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);

            // Check key exists
            Cursor c=db.query("json_cache", new String[]{"key", "json", "tid"}, "key=?", new String[]{key}, null, null, null);

            // Checking for a row first keeps one row per key, since the table has no unique
            // constraint; the held lock keeps other methods of this class from inserting between
            // the check and the write.
            boolean exists=c.moveToFirst();

            ContentValues cv = new ContentValues();
            cv.put("json", json);
            cv.put("tid", Utils.getCurrentTime());

            // Insert data
            if(exists==false)
            {
                // key is set only when inserting; an update keeps the key and refreshes json and
                // tid.
                cv.put("key", key);

                db.insert("json_cache", null, cv);
            }
            // Update data
            else
            {
                db.update("json_cache", cv, "key=?", new String[]{key});
            }

            c.close();

            db.close();
        }
    }
}
