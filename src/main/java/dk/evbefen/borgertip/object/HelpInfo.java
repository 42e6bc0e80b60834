/*
 * Holds a help entry's id, title and text; toString returns the title, so anything displaying it
 * through toString shows only the title.
 */
package dk.evbefen.borgertip.object;

/**
 * Help info
 */
public class HelpInfo
{
    public int Id;
    public String Title;
    public String Tekst;

    /**
     * Constructor
     */
    public HelpInfo(int id,String title,String tekst)
    {
        this.Id=id;
        this.Title=title;
        this.Tekst=tekst;
    }

    @Override
    public String toString()
    {
        return this.Title;
    }
}
