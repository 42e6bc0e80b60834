/*
 * Holds one map point: its EPSG:4326 position, color, upload flag and radius. Lines and polygons
 * keep ordered lists of these, and drawPoints sends each one as an addPoint call.
 */
package dk.evbefen.gismo.data;

public class FeaturePoint
{
    //// Point info (position in EPSG:4326)
    public double Longitude;
    public double Latitude;
    public String Color;
    public boolean Upload;
    public int Radius;
    ////

    //// Constructor
    public FeaturePoint(double longitude,double latitude,String color,boolean upload,int radius)
    {
        this.Longitude=longitude;
        this.Latitude=latitude;
        this.Color=color;
        this.Upload=upload;
        this.Radius=radius;
    }
}
