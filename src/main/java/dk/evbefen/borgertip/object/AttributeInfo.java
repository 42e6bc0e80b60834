package dk.evbefen.borgertip.object;

/**
 * Attribute info
 */
public class AttributeInfo
{
    /**
     * A question of a feature and its answer. Type "" is a plain value, other types (e.g. a
     * picture) hold a file path in Value. Upload is 1 once the value has been sent.
     */
    public int AttributeId;
    public int FeatureId;
    public String Name;
    public String AttributeNameMapped;
    public String Type;
    public String Value;
    public String Default;
    public String ListValues;
    public String Required;
    public int Upload;
}
