package dk.evbefen.gismo.data;

import java.util.Calendar;

public class GIS34CacheItem
{
    //// Cache item
    public String Key;
    public String Json;
    public Calendar Time;
    ////

    //// Constructor
    public GIS34CacheItem()
    {
        // Empty item stamped now; GIS34DataAccess.getData fills in the stored values.
        this.Key="";
        this.Json="";
        this.Time=Calendar.getInstance();
    }
}
