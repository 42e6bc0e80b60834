/*
 * Holds one circle for the map page: a center in EPSG:4326, a radius in meters, and fill and
 * stroke styling. The constructor sets every field once, and drawCircles passes them in this order
 * to the page's addCircle.
 */
package dk.evbefen.gismo.data;

public class FeatureCircle
{
    //// Circle info (center in EPSG:4326, radius in meters)
    public double Longitude;
    public double Latitude;
    public double Radius;
    public String FillColor;
    public double FillOpacity;
    public String StrokeColor;
    public int StrokeWidth;
    ////

    //// Constructor
    public FeatureCircle(double longitude,double latitude,double radius,String fill_color,double fill_opacity,String stroke_color,int stroke_width)
    {
        this.Longitude=longitude;
        this.Latitude=latitude;
        this.Radius=radius;
        this.FillColor=fill_color;
        this.FillOpacity=fill_opacity;
        this.StrokeColor=stroke_color;
        this.StrokeWidth=stroke_width;
    }
}
