/**
 * Holds one fetched resource: its URL, raw bytes and content type.
 */
public class CacheEntry
{
    public String url;
    public byte[] data;
    public String contentType;
}
