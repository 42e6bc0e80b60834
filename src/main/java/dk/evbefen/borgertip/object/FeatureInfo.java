/*
 * Holds a feature's id, name, data dictionary id and attribute list; toString returns the name,
 * which is what a display of it shows.
 */
package dk.evbefen.borgertip.object;

import java.util.ArrayList;

/**
 * Feature info
 */
public class FeatureInfo
{
    public int FeatureId;
    public String Name;
    public int DataDictionaryId;
    public ArrayList<AttributeInfo> Attributes=new ArrayList<>();

    @Override
    public String toString()
    {
        return(Name);
    }
}
