import java.util.Hashtable;

public class HttpRequest2
{
    public HttpRequest2(String url, String method, byte[] body, Hashtable headers)
    {
    }

    public String getUrl() { return null; }
    public String getMethod() { return null; }
    public Hashtable getHeaders() { return null; }
    public byte[] getBody() { return null; }
    public String getCharset() { return null; }
    public void setFragment(String fragment) { }
    public void setHeader(String name, String value) { }
}
