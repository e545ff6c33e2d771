public class ResourceCache
{
    public ResourceCache(int budget) { }
    public byte[] get(String url) { return null; }
    public CacheEntry getEntry(String url) { return null; }
    public void put(String url, String contentType, byte[] data) { }
}
