package dk.evbefen.gismo.data;

public class MapInfo
{
    //// Map info (JSON arrays as text)
    public String Layers;
    public String Controls;
    ////

    //// Constructor
    public MapInfo()
    {
        // No layers and no controls until GIS34ObjectParser fills them in.
        this.Layers="[]";
        this.Controls="[]";
    }
}
