/*
 * Holds a request's method, URL and parameters for a NetworkClient, storing names and values in
 * two parallel Vectors that addParam appends to together.
 */
import java.util.Vector;

public class HttpRequest {

    public NetworkClient client;

    public String method, url;

    public Vector paramNames = new Vector();
    public Vector paramValues = new Vector();

    public HttpRequest(NetworkClient client) {
        this.client = client;
    }

    public void setMethod(String method) {
        // Null or empty input falls back to GET, and "post" is stored as "POST".
        if (method == null || method.equals("")) {
            method = "GET";
        }
        this.method = method.toUpperCase();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addParam(String name, Object obj) {
        paramNames.addElement(name);
        paramValues.addElement(obj);
    }

}
