package dk.evbefen.borgertip.object;

/**
 * Tip log info
 */
public class TipLogInfo
{
    /**
     * One entry of a tip's log.
     */
    public int Id;
    public int TipId;
    public String Timestamp;
    public String Log;
}
