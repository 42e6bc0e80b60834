/*
 * Holds the four text parts that RssReader fills for one feed item and RssAdapter shows. Because
 * every field starts as "", a getter returns null only if a setter was given null.
 */
package dk.evbefen.borgertip.rss;

/**
 * One item of an RSS feed. Parts missing from the feed stay "".
 */
public class RssItem
{
    private String title="";
    private String link="";
    private String description="";
    private String pubDate="";

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title=title;
    }

    public String getLink()
    {
        return link;
    }

    public void setLink(String link)
    {
        this.link=link;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description=description;
    }

    public String getPubDate()
    {
        return pubDate;
    }

    public void setPubDate(String pubDate)
    {
        this.pubDate=pubDate;
    }
}
