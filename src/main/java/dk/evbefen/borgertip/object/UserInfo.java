/*
 * Plain holder for a user's name, address, contact details, code and CPR string.
 */
package dk.evbefen.borgertip.object;

/**
 * User info
 */
public class UserInfo
{
    public String Postcode;
    public String LastName;
    public String FirstName;
    public String StreetName;
    public String City;
    public String Phone;
    public String Code;
    public String Email;
    public String CPR;
    public String HouseNo;
}
