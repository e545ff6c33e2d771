/*
 * Carries an outgoing request's URL, method, body and headers, plus a fragment that PageRenderer
 * reads to pick the card. The charset is fixed at UTF-8.
 */
import java.util.Hashtable;

public class HttpRequest2
{
    private String url, method, charset = "UTF-8", fragment;
    private byte[] body;
    private Hashtable headers;

    public HttpRequest2(String url, String method, byte[] body, Hashtable headers)
    {
        this.url = url;
        this.method = method;
        this.body = body;
        // A null table is replaced by an empty one, so setHeader can always put into it.
        this.headers = headers == null ? new Hashtable() : headers;
    }

    public String getUrl()
    {
        return url;
    }

    public String getMethod()
    {
        return method;
    }

    public Hashtable getHeaders()
    {
        return headers;
    }

    public byte[] getBody()
    {
        return body;
    }

    public String getCharset()
    {
        return charset;
    }

    public String getFragment()
    {
        return fragment;
    }

    public void setFragment(String fragment)
    {
        this.fragment = fragment;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }
}
