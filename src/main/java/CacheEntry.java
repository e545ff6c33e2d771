public class CacheEntry
{
    public byte[] data;
    public String contentType;
}
