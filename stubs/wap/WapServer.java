// STAND-IN: not a real WAP site. A small WAP server on 127.0.0.1 for WapBrowserTest and the README example.

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Serves, under /wap/: index.wml (links to page2.wml), moved (302 to page2.wml), login (sets the
 * cookie sid=42), who (shows the Cookie it got), form.wml (posts to echo), echo (shows the method,
 * the query, the body and X-Online-Host), pics.wml (pic.png, pic.gif, pic.bin), enter.wml (an
 * onenterforward card). Start it with: java -cp target/test-classes WapServer [port]
 */
public class WapServer implements Runnable
{
    public final int port;
    private final ServerSocket socket;

    public WapServer(int port) throws IOException
    {
        socket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        this.port = socket.getLocalPort();
    }

    public static void main(String[] args) throws IOException
    {
        WapServer s = new WapServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("WAP stand-in: http://127.0.0.1:" + s.port + "/wap/index.wml");
        s.run();
    }

    public void close() throws IOException
    {
        socket.close();
    }

    public void run()
    {
        while (!socket.isClosed())
        {
            try (Socket s = socket.accept())
            {
                // Each connection gets one request and one response, after which
                // try-with-resources closes the socket, so keep-alive is not honoured even for
                // HTTP/1.1 clients.
                serve(new DataInputStream(new BufferedInputStream(s.getInputStream())), s.getOutputStream());
            }
            catch (Exception e)
            {
                // a broken request: go on with the next
            }
        }
    }

    private static void serve(DataInputStream in, OutputStream out) throws IOException
    {
        String[] request = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h = line(in); h.length() > 0; h = line(in))
        {
            // A repeated header keeps only its last value, since put overwrites the earlier one.
            headers.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
        }
        // Only Content-Length sets the body size, so a chunked request body is not decoded here,
        // unlike an HTTP/1.1 server, which must accept chunked transfer coding.
        byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
        in.readFully(body);
        String path = request[1], query = "";
        if (path.indexOf('?') != -1)
        {
            query = path.substring(path.indexOf('?') + 1);
            path = path.substring(0, path.indexOf('?'));
        }
        // Pages are chosen by the last path segment alone, so any prefix, not just /wap/, reaches
        // the same pages, and the method makes no difference except in the echo text.
        String name = path.substring(path.lastIndexOf('/') + 1), extra = "", type = "text/vnd.wap.wml; charset=utf-8";
        String page = null;
        byte[] data = null;
        if (name.equals("index.wml"))
        {
            page = card("home", "Stand-in home", "Welcome &amp; hello<br/><a\nhref=\"page2.wml\">Next page</a>");
        }
        else if (name.equals("page2.wml"))
        {
            page = card("p2", "Page two", "Second page");
        }
        else if (name.equals("moved"))
        {
            extra = "Location: page2.wml\r\n";
            page = "";
        }
        else if (name.equals("login"))
        {
            extra = "Set-Cookie: sid=42; Path=/wap/\r\n";
            page = card("in", "Login", "Logged in");
        }
        else if (name.equals("who"))
        {
            page = card("who", "Who", "cookie=" + (headers.containsKey("cookie") ? headers.get("cookie") : "none"));
        }
        else if (name.equals("form.wml"))
        {
            page = card("f", "Form", "Name: <input name=\"name\"/>One: <select name=\"one\"><option value=\"a\">A</option>"
                    + "<option value=\"b\">B</option></select>Many: <select name=\"many\" multiple=\"true\">"
                    + "<option value=\"a\">A</option><option value=\"b\">B</option><option value=\"c\">C</option></select>"
                    + "<do type=\"accept\" label=\"Send\"><go href=\"echo\" method=\"post\"><postfield name=\"name\" value=\"$(name)\"/>"
                    + "<postfield name=\"one\" value=\"$(one)\"/><postfield name=\"many\" value=\"$(many)\"/></go></do>"
                    + "<do type=\"options\" label=\"Query\"><go href=\"echo\"><postfield name=\"one\" value=\"$(one)\"/></go></do>");
        }
        else if (name.equals("echo"))
        {
            String echo = request[0] + " " + query + new String(body, "UTF-8") + " X-Online-Host: " + headers.get("x-online-host");
            page = card("echo", "Echo", echo.replace("&", "&amp;"));
        }
        else if (name.equals("pics.wml"))
        {
            page = card("pics", "Pictures", "<img src=\"pic.png\" alt=\"png\"/><img src=\"pic.gif\" alt=\"gif\"/><img src=\"pic.bin\" alt=\"bin\"/>");
        }
        else if (name.equals("pic.png") || name.equals("pic.gif"))
        {
            type = "image/" + name.substring(4);
            data = bytes(picture(name.equals("pic.png") ? 3 : 4, name.equals("pic.png") ? 2 : 3), name.substring(4));
        }
        else if (name.equals("pic.bin"))
        {
            type = "application/octet-stream";
            data = new byte[] {1, 2, 3};
        }
        else if (name.equals("enter.wml"))
        {
            page = "<wml><card id=\"one\" title=\"One\"><onevent type=\"onenterforward\"><go href=\"#two\"/></onevent>"
                    + "<p>Card one</p></card><card id=\"two\" title=\"Two\"><p>Card two</p></card></wml>";
        }
        if (page != null)
        {
            data = page.getBytes("UTF-8");
        }
        String status = data == null ? "404 Not Found" : extra.startsWith("Location") ? "302 Found" : "200 OK";
        data = data == null ? new byte[0] : data;
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length + "\r\n"
                + extra + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.flush();
    }

    private static String card(String id, String title, String content)
    {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" "
                + "\"http://www.wapforum.org/DTD/wml_1.1.xml\">\n<wml>\n<card id=\"" + id + "\" title=\"" + title
                + "\">\n<p>" + content + "</p>\n</card>\n</wml>\n";
    }

    private static String line(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
        {
            if (c != '\r')
            {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** A w x h picture of four colours (red, green, blue, and a transparent one) in a fixed random order. */
    public static BufferedImage picture(int w, int h)
    {
        byte[] r = {(byte) 255, 0, 0, (byte) 255}, g = {0, (byte) 255, 0, (byte) 255}, b = {0, 0, (byte) 255, (byte) 255};
        BufferedImage p = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(2, 4, r, g, b, 3));
        Random random = new Random(w * 1000 + h);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                p.getRaster().setSample(x, y, 0, random.nextInt(4));
            }
        }
        return p;
    }

    public static byte[] bytes(BufferedImage p, String format) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(p, format, out);
        return out.toByteArray();
    }
}
