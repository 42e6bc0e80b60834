package dk.evbefen.gismo.data;

import java.util.ArrayList;

public class FeatureLine
{
    //// Line info
    public ArrayList<FeaturePoint> Points;
    public String Color;
    public boolean Upload;
    ////

    //// Constructor
    public FeatureLine(String color,boolean upload)
    {
        // Starts without points; the caller adds them in drawing order.
        this.Points=new ArrayList<FeaturePoint>();
        this.Color=color;
        this.Upload=upload;
    }
}
