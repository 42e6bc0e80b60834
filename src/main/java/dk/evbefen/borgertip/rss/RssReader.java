/*
 * Downloads the feed at the URL given to the constructor and parses it in one SAX pass. RssHandler
 * builds one RssItem for each item element, and getItems returns them in document order. Network
 * and parser errors are not caught here; they reach the caller.
 */
package dk.evbefen.borgertip.rss;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the item elements of an RSS feed.
 */
public class RssReader
{
    private String rssUrl;

    public RssReader(String rssUrl)
    {
        this.rssUrl=rssUrl;
    }

    /**
     * Fetches and parses the feed on every call, so call it off the UI thread.
     */
    public List<RssItem> getItems() throws Exception
    {
        SAXParser parser=SAXParserFactory.newInstance().newSAXParser();
        RssHandler handler=new RssHandler();
        // The stream is closed in the finally block even if parsing throws.
        InputStream in=new URL(rssUrl).openConnection().getInputStream();
        try
        {
            parser.parse(in, handler);
        }
        finally
        {
            in.close();
        }
        return handler.items;
    }

    /**
     * Collects title, link, description and pubDate of each item. The channel's own title and
     * link, outside any item, are skipped.
     */
    private static class RssHandler extends DefaultHandler
    {
        private List<RssItem> items=new ArrayList<>();
        /**
         * current is null outside an item, which is how endElement skips the channel's own title
         * and link.
         */
        private RssItem current;
        /**
         * The buffer is cleared at every start tag, so at an end tag it holds only the text since
         * the most recent opening tag; <title> News </title> gives "News".
         */
        private StringBuilder text=new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            // qName is compared as written, so a prefixed name such as "dc:date" never matches any
            // of the cases.
            if(qName.equals("item"))
            {
                current=new RssItem();
            }
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            // The parser may deliver one element's text in several chunks, so the chunks are
            // appended instead of replacing each other.
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            if(current==null)
            {
                return;
            }
            String value=text.toString().trim();
            // If the same child appears twice inside one item, the later value overwrites the
            // earlier one; other element names are ignored.
            switch(qName)
            {
                case "title":
                    current.setTitle(value);
                    break;
                case "link":
                    current.setLink(value);
                    break;
                case "description":
                    current.setDescription(value);
                    break;
                case "pubDate":
                    current.setPubDate(value);
                    break;
                // The finished item is stored, and current is reset so that elements after it are
                // skipped until the next item starts.
                case "item":
                    items.add(current);
                    current=null;
                    break;
            }
        }
    }
}
