/*
 * Drives the game's WAP browser client against a local HTTP server run in its own thread, checking
 * page loading, links, redirects, cookies, images, forms and errors end to end. Each test calls
 * open(), which loads a page and runs the client on the test thread, then reads what the renderer
 * shows through text(). Keys go straight to the renderer, and private fields and the OK command
 * are reached by reflection to fill forms. A few tests call the client's URL resolver, the cache,
 * the GIF decoder, the card parser and the CSS reader directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The WAP browser of the running game (GameMIDlet.screen.layout) against the stand-in WapServer. */
@RunWith(MidletRunner.class)
public class WapBrowserTest
{
    /**
     * Started once for the class and closed after its last test.
     */
    private static WapServer server;
    /**
     * Directory prefix joined to relative page names by open().
     */
    private static String base;
    /**
     * The client the running game already owns, not a new one, so all tests share its cookies and
     * cache.
     */
    private static NetworkClient client;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, read back from server.port.
        server = new WapServer(0);
        new Thread(server).start();
        base = "http://127.0.0.1:" + server.port + "/wap/";
        // Waits up to 100 × 50 ms = 5 s for the game to create its screen.
        for (int i = 0; i < 100 && GameMIDlet.screen == null; i++)
        {
            Phone.sleep(50);
        }
        client = GameMIDlet.screen.layout;
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.close();
        // Hands the display back to the game's canvas so the game is not left showing the browser.
        GameMIDlet.display.setCurrent(GameEngine.device);
    }

    private static String open(String url)
    {
        // A full http: address is loaded as it is; anything else is taken relative to base.
        client.load(url.startsWith("http:") ? url : base + url);
        // Runs the load on this thread, so the page is in place when text() reads it.
        client.run();
        return text();
    }

    /** The text the renderer holds, its rows joined. */
    private static String text()
    {
        StringBuffer sb = new StringBuffer();
        Vector rows = client.renderer.rows;
        for (int i = 0; i < rows.size(); i++)
        {
            Object o = rows.elementAt(i);
            // A row is either an Object[] whose first element is its text, a plain String, or
            // something else such as an image row, which adds nothing.
            sb.append(o instanceof Object[] ? ((Object[]) o)[0] : o instanceof String ? o : "");
        }
        return sb.toString();
    }

    private static String waitFor(String s)
    {
        // Polls up to 5 s for pages loaded after a key; it returns the text even when s never
        // appears, so the caller's assert shows what was there.
        for (int i = 0; i < 100 && text().indexOf(s) == -1; i++)
        {
            Phone.sleep(50);
        }
        return text();
    }

    private static void keys(int... codes)
    {
        for (int k : codes)
        {
            // Bypasses the phone and its key handling, feeding the renderer directly.
            client.renderer.keyPressed(k);
        }
    }

    private static Object field(String name) throws Exception
    {
        // okCommand, textBox and choiceList are private fields of NetworkClient, read by
        // reflection.
        Field f = NetworkClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(client);
    }

    private static void ok(Displayable d) throws Exception
    {
        // Acts as if OK were pressed on the given screen, which hands its input back to the form.
        client.commandAction((Command) field("okCommand"), d);
    }

    @Test
    public void aPageIsLoadedAndShown()
    {
        String t = open("index.wml");
        assertTrue(t, t.contains("Stand-in home") && t.contains("Welcome & hello") && t.contains("Next page"));
        // The renderer is made current on the display after the load, so this waits up to 5 s for
        // it.
        for (int i = 0; i < 100 && GameMIDlet.display.getCurrent() != client.renderer; i++)
        {
            Phone.sleep(50);
        }
        assertSame(client.renderer, GameMIDlet.display.getCurrent());
    }

    @Test
    public void downThenSelectFollowsALink()
    {
        open("index.wml");
        // DOWN moves focus to the first link, and SELECT follows it.
        keys(Phone.DOWN, Phone.SELECT);
        assertTrue(waitFor("Second page").contains("Second page"));
    }

    @Test
    public void aRedirectToARelativeLocationIsFollowedInTheSameDirectory()
    {
        assertTrue(open("moved").contains("Second page"));
    }

    @Test
    public void theSessionCookieIsSentBackInItsDirectoryOnly()
    {
        open("login");
        assertTrue(open("who").contains("cookie=sid=42"));
        // The cookie set under one directory is not sent to a sibling directory on the same
        // server.
        assertTrue(open(base + "../other/who").contains("cookie=none"));
    }

    @Test
    public void pngAndGifImagesAreShownAndAnUnknownTypeGetsThePlaceholder()
    {
        open("pics.wml");
        Vector icons = new Vector();
        for (int i = 0; i < client.renderer.rows.size(); i++)
        {
            if (client.renderer.rows.elementAt(i) instanceof IconPanel)
            {
                icons.addElement(((IconPanel) client.renderer.rows.elementAt(i)).icon);
            }
        }
        // Three images: a PNG, a GIF and one of a type the client cannot show.
        assertEquals(3, icons.size());
        Image png = (Image) icons.elementAt(0), gif = (Image) icons.elementAt(1);
        assertEquals("3x2 4x3", png.getWidth() + "x" + png.getHeight() + " " + gif.getWidth() + "x" + gif.getHeight());
        assertSame(client.placeholderImage, icons.elementAt(2));
    }

    @Test
    public void aFilledFormIsPostedAndItsQueryIsGotten() throws Exception
    {
        open("form.wml");
        keys(Phone.DOWN, Phone.SELECT);
        TextBox box = (TextBox) field("textBox");
        // Entered through the text box and sent percent-encoded as UTF-8, as the assert below
        // expects.
        box.setString("\u674e Lei");
        ok(box);
        keys(Phone.DOWN, Phone.SELECT);
        List one = (List) field("choiceList");
        // The single choice takes option 1, sent as b.
        one.setSelectedIndex(1, true);
        ok(one);
        keys(Phone.DOWN, Phone.SELECT);
        List many = (List) field("choiceList");
        many.setSelectedIndex(0, true);
        // Options 0 and 2 of the multiple choice are sent joined by ";", encoded as %3B.
        many.setSelectedIndex(2, true);
        ok(many);
        keys(Phone.DOWN, Phone.SELECT);
        String t = waitFor("POST");
        assertTrue(t, t.contains("POST name=%E6%9D%8E+Lei&one=b&many=a%3Bc"));
        open("form.wml");
        // Five DOWNs reach the form's second submit, which sends a GET with the single choice at
        // its default, a.
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        t = waitFor("GET");
        assertTrue(t, t.contains("GET one=a"));
    }

    @Test
    public void anOnEnterForwardCardMovesOn()
    {
        String t = open("enter.wml");
        assertTrue(t, t.contains("Card two") && !t.contains("Card one"));
    }

    @Test
    public void anUnreachableUrlShowsTheErrorPage() throws Exception
    {
        // Binding and then closing a port gives one that nothing listens on, so the load must
        // fail.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        s.close();
        String t = open("http://127.0.0.1:" + s.getLocalPort() + "/wap/index.wml");
        assertTrue(t, t.contains("Error!") && t.contains("Can't found"));
    }

    @Test
    public void theProxyGetsThePathAndTheHostInXOnlineHost()
    {
        String proxy = HttpHelper.proxy;
        HttpHelper.proxy = "127.0.0.1:" + server.port;
        HttpHelper.useProxy = true;
        try
        {
            String t = open("http://wap.example:9080/wap/echo");
            assertTrue(t, t.contains("X-Online-Host: wap.example:9080"));
        }
        finally
        {
            // Restored in finally so a failed assert does not leave later tests sending through
            // the proxy.
            HttpHelper.useProxy = false;
            HttpHelper.proxy = proxy;
        }
    }

    @Test
    public void urlsResolveAgainstTheDirectoryAndTheHost()
    {
        client.setUrl("http://h.example/a/b.wml?x=1");
        // The query is dropped and only the last path segment is replaced; a leading "/" replaces
        // the whole path.
        assertEquals("http://h.example/a/c.wml", client.resolveUrl("c.wml"));
        assertEquals("http://h.example/d.wml", client.resolveUrl("/d.wml"));
        // An absolute address is kept, with its fragment removed.
        assertEquals("http://x.example/e", client.resolveUrl("http://x.example/e#news"));
        client.setUrl("https://h.example/a/b.wml");
        assertEquals("https://h.example/a/c.wml", client.resolveUrl("c.wml"));
        assertEquals("https://h.example/d.wml", client.resolveUrl("/d.wml"));
    }

    @Test
    public void theCacheDropsTheOldestPastItsBudget()
    {
        // A budget of 10 bytes: the third 4-byte entry makes 12, so the oldest, a, is dropped.
        ResourceCache cache = new ResourceCache(10);
        cache.put("a", "x/a", new byte[4]);
        cache.put("b", "x/b", new byte[4]);
        cache.put("c", "x/c", new byte[4]);
        assertNull(cache.get("a"));
        assertEquals(4, cache.get("b").length);
        assertEquals("x/c", cache.getEntry("c").contentType);
    }

    @Test
    public void aGifDecodesToItsPixels() throws Exception
    {
        // 200 x 150 random pixels: the LZW codes grow to 12 bits and the table is cleared
        BufferedImage p = WapServer.picture(200, 150);
        GifDecoder gif = GifDecoder.decode(WapServer.bytes(p, "gif"));
        int[] rgb = new int[200 * 150];
        gif.getFrame().getRGB(rgb, 0, 200, 0, 0, 200, 150);
        for (int i = 0; i < rgb.length; i++)
        {
            int c = p.getRGB(i % 200, i / 200);
            // Fully transparent pixels are compared as 0, since their colour bits carry no
            // meaning.
            assertEquals("pixel " + i, c >>> 24 == 0 ? 0 : c, rgb[i] >>> 24 == 0 ? 0 : rgb[i]);
        }
    }

    @Test
    public void entitiesAreDecodedInTextAndAttributes()
    {
        // Named entities, hex character references including one beyond 16 bits and one with
        // leading zeros, and an entity inside an attribute.
        String page = "<p>Tom &amp; Jerry &lt;3 &#x4e2d;&#x1f600;&#x0004e2d;&quot;&#x27;<a href=\"p?a=1&amp;b=2\">x</a></p>";
        Vector items = CardParser.parse(TextUtil.splitTags(new InputStreamReader(new ByteArrayInputStream(page.getBytes()))));
        // The reference beyond 16 bits becomes a surrogate pair.
        assertEquals("Tom & Jerry <3 \u4e2d\ud83d\ude00\u4e2d\"'", items.elementAt(0));
        assertEquals("p?a=1&b=2", ((Object[]) items.elementAt(1))[2]);
    }

    @Test
    public void aStylesheetIsReadRuleByRuleAndItsColoursParsed()
    {
        // Rules written on one line, split across lines, and with the opening brace on its own
        // line.
        client.cache.put("http://h.example/s.css", "text/css", "a{color:blue}\n.b {\nfont-size:12\n}\nc\n{\ncolor:red\n}\n".getBytes());
        Hashtable css = client.parseCss("http://h.example/s.css");
        assertEquals("color:blue", ((Vector) css.get("a")).elementAt(0));
        // A class selector is stored without its dot.
        assertEquals("font-size:12", ((Vector) css.get("b")).elementAt(0));
        assertEquals("color:red", ((Vector) css.get("c")).elementAt(0));
        assertEquals(0x0000ff, TextUtil.parseColor("blue"));
    }
}
