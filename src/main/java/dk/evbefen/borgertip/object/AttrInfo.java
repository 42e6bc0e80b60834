/*
 * Holds an attribute's id, title and URL; toString returns the title, so anything displaying it
 * that way shows the title.
 */
package dk.evbefen.borgertip.object;

/**
 * Attribute info
 */
public class AttrInfo
{
    public int Id;
    public String Title;
    public String URL;

    public AttrInfo(int id,String title,String URL)
    {
        this.Id=id;
        this.Title=title;
        this.URL=URL;
    }

    @Override
    public String toString()
    {
        return this.Title;
    }
}
