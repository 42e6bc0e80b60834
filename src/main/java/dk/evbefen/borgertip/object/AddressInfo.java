package dk.evbefen.borgertip.object;

/**
 * Address info
 */
public class AddressInfo
{
    /**
     * A search result. Type 1 is a street (Id "municipality_street"), types 0 and 3 carry the
     * position in Geometry.
     */
    public String Id;
    public String Identification;
    public String Geometry;
    public int Type;

    /**
     * List controls show an item by its Identification.
     */
    @Override
    public String toString()
    {
        return this.Identification;
    }
}
