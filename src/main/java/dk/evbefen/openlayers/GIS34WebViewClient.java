package dk.evbefen.openlayers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.evbefen.gismo.data.GIS34DataAccess;
import dk.evbefen.openlayers.http.WebAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves map tiles from local storage. While caching is on, it also downloads and stores missing
 * tiles whose URL matches a caching pattern.
 */
public class GIS34WebViewClient extends WebViewClient {

    private boolean m_DoCaching = false;

    private ArrayList<String> m_Urls;


    private Context m_Context;
    private final AtomicInteger m_TileNumber = new AtomicInteger();
    private boolean m_ForceStopCaching = false;

    public GIS34WebViewClient(Context context) {
        m_Urls = new ArrayList<String>();
        m_Context = context;
    }

    /**
     * Every call resets the tile counter. Turning caching on also clears a forced stop, so a
     * forced stop lasts until the next setDoCaching(true).
     */
    public void setDoCaching(boolean caching) {
        m_DoCaching = caching;
        m_TileNumber.set(0);
        if (caching) {
            m_ForceStopCaching = false;
        }
    }

    public void forceStopCaching() {
        m_ForceStopCaching = true;
    }

    public void setCachingUrls(ArrayList<String> urls) {
        this.m_Urls = urls;
    }

    /**
     * Substring match: a URL qualifies if it contains any pattern, and an empty list matches
     * nothing.
     */
    private boolean shouldCacheUrl(String url) {
        boolean ok = false;
        for (String u : m_Urls) {
            if (url.indexOf(u) > -1) {
                ok = true;
                break;
            }
        }
        return ok;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        // After a forced stop, every request goes to the network without consulting local storage.
        if (m_ForceStopCaching) {
            return null;
        }

        // Check local storage:
        GIS34DataAccess da = new GIS34DataAccess(m_Context);
        // This is called on the WebView's request thread, not the UI thread, so storage is read
        // synchronously here.
        byte[] data = da.getTile(url);
        if (data == null) {
            // Tile not found in local storage

            // If doCaching is set to true
            if (this.m_DoCaching) {
                // If url is part of seeding base map urls
                if (shouldCacheUrl(url)) {
                    // Save empty tile so that the website doesn't load the tile
                    // if another request for the tile should occur before
                    // we have it downloaded
                    Thread downloadThread = new Thread() {
                        @Override
                        public void run() {
                            WebAccess web = new WebAccess(m_Context);

                            // Add an empty version to the seeding database
                            GIS34DataAccess da = new GIS34DataAccess(m_Context);
                            try {

                                byte[] data = new byte[0];
                                da.insertTile(url, "image/png", data);

                                // Download that tile
                                data = web.downloadData(url);

                                // Draw a red border around the tile
                                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                                // Decoded bitmaps are immutable, so a mutable ARGB_8888 copy is
                                // made for the canvas. If the data is not an image, decoding
                                // yields null and this line throws. The exception is caught below
                                // and the empty placeholder is removed.
                                b = b.copy(Bitmap.Config.ARGB_8888, true);
                                Canvas c = new Canvas(b);
                                Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
                                Paint p = new Paint();
                                p.setStyle(Paint.Style.STROKE);
                                p.setStrokeWidth(4);
                                p.setColor(Color.RED);
                                c.drawRect(rect, p);
                                c.save();

                                // Compress it into the output stream
                                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                // The tile is stored as JPEG at quality 100, which drops any
                                // transparency.
                                b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                                data = outputStream.toByteArray();
                                b.recycle();

                                Utils.log("Tile downloaded");
                                // Replace data that was earlier saved as empty tile with new data
                                da.updateTile(url, data);

                                // Counts the tiles stored during this caching run. Progress is not
                                // broadcast after a forced stop.
                                int tileNumber = m_TileNumber.incrementAndGet();
                                if (!m_ForceStopCaching) {
                                    Intent intent = new Intent("dk.le34.gismo.SEEDING_INFO");
                                    intent.putExtra("INFO", "Gemmer kort " + tileNumber);
                                    m_Context.sendBroadcast(intent);
                                }
                            } catch (Exception e) {
                                // On any failure the empty placeholder is removed, so a later
                                // request downloads the tile again.
                                Utils.log("Fejl i download af " + url);
                                da.deleteTile(url);
                            }
                        }
                    };
                    // Each missing matching tile gets its own thread, and the request returns at
                    // once without waiting for it.
                    downloadThread.start();

                }
                // The tile is fetched in the background (if at all), so just return null
                return null;

            } else {
                // If we are not seeding and the requested tile was not found
                // then we have to go online
                return null;
            }

        } else {
            // Tile was found in local storage
            if (m_DoCaching && shouldCacheUrl(url)) {
                // Tiles that are already stored still count, so progress covers every matching
                // tile requested while caching.
                int tileNumber = m_TileNumber.incrementAndGet();
                if (!m_ForceStopCaching) {
                    Intent intent = new Intent("dk.le34.gismo.SEEDING_INFO");
                    intent.putExtra("INFO", "Gemmer kort " + tileNumber);
                    m_Context.sendBroadcast(intent);
                }
            }
            Utils.log("Reading from cache ");
            InputStream stream = new ByteArrayInputStream(data);
            return new WebResourceResponse("image/png", "", stream);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

}
