/*
 * Holds byte arrays by URL in a Vector kept in insertion order, with used holding their total
 * length. Lookups scan with equals and never reorder entries, so eviction is first in, first out,
 * and putting a URL again moves it to the end.
 */
import java.util.Vector;

/** Resources by URL, up to a budget of bytes; the oldest go first. */
public class ResourceCache
{
    private int budget, used;
    private Vector entries = new Vector();

    public ResourceCache(int budget)
    {
        this.budget = budget;
    }

    public byte[] get(String url)
    {
        CacheEntry e = getEntry(url);
        return e == null ? null : e.data;
    }

    public CacheEntry getEntry(String url)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            CacheEntry e = (CacheEntry) entries.elementAt(i);
            if (e.url.equals(url))
            {
                return e;
            }
        }
        return null;
    }

    public void put(String url, String contentType, byte[] data)
    {
        if (data == null || data.length > budget)
        {
            return;
        }
        CacheEntry e = getEntry(url);
        if (e != null)
        {
            entries.removeElement(e);
            used -= e.data.length;
        }
        // Ends before the Vector empties, because data is at most budget; e.g. budget 100, used 90
        // and new data of 30 drop front entries until used is 70 or less.
        while (used + data.length > budget)
        {
            used -= ((CacheEntry) entries.elementAt(0)).data.length;
            entries.removeElementAt(0);
        }
        e = new CacheEntry();
        e.url = url;
        e.contentType = contentType;
        e.data = data;
        entries.addElement(e);
        used += data.length;
    }
}
