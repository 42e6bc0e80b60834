package dk.evbefen.gismo.data;

import java.util.ArrayList;

public class FeaturePolygon
{
    //// Polygon info
    public ArrayList<FeaturePoint> Points;
    public String Color;
    public boolean Upload;
    ////

    //// Constructor
    public FeaturePolygon(String color,boolean upload)
    {
        // Starts without points; the caller adds the outline's corners in order.
        this.Points=new ArrayList<FeaturePoint>();
        this.Color=color;
        this.Upload=upload;
    }
}
