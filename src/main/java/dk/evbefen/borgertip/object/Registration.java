/*
 * Plain holder for one registration: its app variant, upload value, ids, position, accuracy, time
 * and date strings, source and attribute list.
 */
package dk.evbefen.borgertip.object;

import java.util.ArrayList;

/**
 * Registration
 */
public class Registration
{
    public AppAdaptation adaptation;
    public int Upload;
    public String UniqueId;
    public int FeatureId;
    public int DataDictionaryId;

    public int RId;
    public int TipId;
    public int CustomerId;
    public double Longitude;
    public double Latitude;
    public String Accuracy;
    public String TipTime;
    public String TipDate;

    public String RegSource;

    public ArrayList<AttributeInfo> Attributes=new ArrayList<>();
}
