/*
 * Plain holder for a tip record: id, date and timestamp strings, feature, status, log, X/Y
 * coordinates, address, attributes as text and related ids.
 */
package dk.evbefen.borgertip.object;

/**
 * Tip info
 */
public class TipInfo
{
    public int TipId;
    public String Date;
    public String Timestamp;
    public String Feature;
    public String Status;
    public String TipLog;
    public double X;
    public double Y;
    public String Address;
    public String Attributes;
    public int CustomerId;
    public int DataDictionaryId;
    public int FeatureId;
    public String Accuracy;
    public String RegistrationSource;
}
