/*
 * Plain holder for a customer's version, image paths, link and two data dictionary ids.
 */
package dk.evbefen.borgertip.object;

/**
 * Customer info
 */
public class CustomerInfo
{
    public int Version;
    public String Image;
    public String ImageSmall;
    public String Link;
    public int DataDictionaryStd;
    public int DataDictionaryAdm;
}
