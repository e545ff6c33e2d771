/*
 * Fetches a markup page over HTTP, splits its bytes into tags, parses them into cards and hands
 * them to a PageRenderer, which also loads images and stylesheets through loadImage, parseCss and
 * the shared ResourceCache. load only queues a request and sets loadState to 1; run must then be
 * called to fetch, render and, if setEvent queued an event, process it and possibly fetch again.
 * fetchPage derives rootUrl and dirUrl from the URL being fetched, and resolveUrl builds absolute
 * links from those, so links resolve against the last fetched page. A cookie per directory URL is
 * sent before and stored after each page fetch. For form fields, open shows a TextBox or List, and
 * commandAction writes the answer back and restores the previous screen.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NetworkClient implements Runnable, CommandListener
{
    /**
     * Set to 1 by load and to 2, 3 and finally 0 by run; run calls itself again only when a
     * processed event leaves it at 1.
     */
    private byte loadState; // 0 idle; 1 ready; 2 loading; 3 loaded
    public int lineHeight;
    public Font f;
    public String dirUrl;
    public String rootUrl;
    public ResourceCache cache;
    /**
     * Maps a directory URL (dirUrl) to the session cookie last returned for it; fetchPage both
     * reads and writes it.
     */
    private Hashtable cookie=new Hashtable();
    public Display display;
    /**
     * Earlier requests: load pushes the current request here before replacing it.
     */
    private Stack history;
    public PageRenderer renderer;
    private String charset="UTF-8";
    private Command okCommand=new Command("确定", Command.OK, 0);
    private Command backCommand=new Command("返回", Command.BACK, 1);
    private TextBox textBox;
    private List choiceList;

    /**
     * Set by setEvent and handled by run only after the current page has been rendered.
     */
    private boolean hasEvent;
    private Hashtable event;
    public int screenWidth,screenHeight,marginX,marginY;
    //navigation command
    private String fragment;
    /**
     * Screen to restore when an input dialog closes; open sets it to the renderer.
     */
    public Displayable previousDisplay;
    private Selectable currentTextInput;

    public Image placeholderImage;
    private int totalItem=0;

    /**
     * Request for the current page; null until the first non-empty load.
     */
    public HttpRequest2 request;

    public NetworkClient(int scrWidth,int scrHeight,int marginX,int marginY,Display display)
    {
        this.screenWidth=scrWidth;
        this.screenHeight=scrHeight;
        this.marginX=marginX;
        this.marginY=marginY;
        this.display = display;
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = f.getHeight();
        // TextUtil measures text with the same small system font that sets lineHeight.
        TextUtil.font = f;
        try
        {
            // If the resource is missing, placeholderImage stays null, and loadImage then returns
            // null for images it cannot decode.
            placeholderImage= Image.createImage("/noneimg.png");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        history = new Stack();
        renderer=new PageRenderer(this);
        cache=new ResourceCache(65536);
    }


    public void load(String url)
    {
        // A null or empty URL is ignored, so request and loadState stay as they were.
        if(url!=null&&!url.equals(""))
        {
            if(request!=null)
            {
                history.push(request);
            }
            request = new HttpRequest2(url, "GET", null, null);
            loadState=1;
            // A fragment stored by an earlier resolveUrl applies only to this one request, then is
            // cleared.
            if(fragment!=null&&!fragment.equals(""))
            {
                request.setFragment(fragment);
                fragment=null;
            }
        }
    }

    public void run()
    {
        loadState=2;
        String error = null;
        byte[] bac = null;
        try
        {
            bac = fetchPage();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            error = ex.getMessage();
        }
        loadState=3;
        // A null body, from an exception or from sendHttpRequest itself, renders an error page
        // that links to the failed URL; when no exception occurred, error is null and the text
        // "null" is appended.
        if (bac == null)
        {
            String s = "Error!<br/>Document <a href=\"" + request.getUrl() + "\">" + request.getUrl() + "</a> Can't found!<br/>";
            s += "<br/>you can use proxy or cmnet and try again.";
            renderText(s + "<br/>" + error);
        }
        else
        {
            // Page bytes are decoded with the charset field, which nothing shown changes from
            // UTF-8.
            renderBytes(bac, charset);
        }
        loadState=0;
        // An onenterforward event calls load, which sets loadState to 1, so run recurses to fetch
        // that page; the event is cleared first so the recursive call does not handle it again.
        if(hasEvent)
        {
            processEvent();
            event.clear();
            event=null;
            hasEvent=false;
            if(loadState==1)
            {
                run();
            }
        }
    }

    public void setEvent(Hashtable h)
    {
        hasEvent=true;
        event=h;
    }

    public void processEvent()
    {
        // Only "onenterforward" does anything: it resolves its href against the current page and
        // queues it; other types are accepted and ignored.
        String type = (String) event.get("type");
        if (type == null || type.equals(""))
        {
        }
        else if (type.equals("onenterforward"))
        {
            load(resolveUrl((String) event.get("href")));
        }
        else if (type.equals("onenterbackward"))
        {
        }
        else if (type.equals("ontimer"))
        {
        }
        else if (type.equals("onpick"))
        {

        }
    }

    public byte[] fetchPage() throws Exception
    {
        byte[] bac=null;
        // setUrl runs before the cookie lookup so that dirUrl belongs to the page being fetched,
        // not the previous one.
        setUrl(request.getUrl());
        String s = null;
        String sc = null;
        s = "";
        //cookie
        String cookiename = null;
        if (dirUrl != null)
        {
            cookiename = (String) cookie.get(dirUrl);
            if (cookiename != null)
            {
                request.setHeader("Cookie", cookiename);
            }
        }
        // Page fetches pass an empty string as the second argument, while image and stylesheet
        // fetches pass null.
        bac = HttpHelper.sendHttpRequest(request, s, this);
        //save cookie
        sc = HttpHelper.getSessionCookie();
        // A new session cookie replaces any earlier one stored for the same directory.
        if (sc != null && !sc.equals(""))
        {
            cookie.put(dirUrl, sc);
        }
        return bac;
    }

    public void renderText(String s)
    {
        // getBytes uses the platform default encoding, and a null charset makes renderBytes decode
        // with that same default, so the text round-trips.
        renderBytes(s.getBytes(), null);
    }

    public void renderBytes(byte[] bac, String chatset)
    {
        InputStreamReader reader1 = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(bac, 0, bac.length);
        try
        {
            // An unsupported charset name makes InputStreamReader throw, and the catch falls back
            // to the default encoding.
            if (chatset == null||chatset.equals(""))
            {
                reader1 = new InputStreamReader(bais);
            }
            else
            {
                reader1 = new InputStreamReader(bais, chatset);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            reader1 = new InputStreamReader(bais);
        }
        Vector oo=TextUtil.splitTags(reader1);

        renderCards(oo);
    }

    public void renderCards(Vector oo)
    {
        Vector vv = null;
        try
        {
            // If parsing throws, vv stays null and is still passed to render, and totalItem keeps
            // its previous value.
            vv = CardParser.parse(oo);
            totalItem=vv.size();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        renderer.clear();
        if(request!=null)
        {
            renderer.render(vv,request.getCharset());
        }
        else
        {
            renderer.render(vv,null);
        }
    }


    public void setUrl(String url)
    {
        rootUrl = TextUtil.urlHost(url);
        String dir="";
        int index = url.indexOf('?');
        if(index!=-1)   //GETリクエストのパラメータ
        {
            url=url.substring(0,index);
        }
        dirUrl = TextUtil.urlDirectory(url);
    }

    public String resolveUrl(String url)
    {
        // Every '#' in a link sets fragment as a side effect, even for image links. For "#top",
        // fragment becomes "top" and the current page URL is returned unchanged.
        int i = url.indexOf('#');
        if (i != -1)
        {
            fragment = url.substring(i + 1);
            if (i == 0)
            {
                return request.getUrl();
            }
            url = url.substring(0, i);
        }
        // Absolute links pass through unchanged; the prefix check is case-sensitive.
        if (url.startsWith("http://") || url.startsWith("https://"))
        {
            return url;
        }
        String sss = "";
        // "/x" or "\x" drops the leading slash and appends "x" to rootUrl; any other link, such as
        // "img/a.png", is appended to dirUrl.
        if (url.startsWith("/") || url.startsWith("\\"))
        {
            sss = rootUrl + url.substring(1);
        }
        else
        {
            sss = dirUrl + url;
        }
        return sss;
    }

    public Image loadImage(String url)
    {
        try
        {
            Image ii = null;
            // "res:" links load from the application's own resources and bypass the cache and the
            // network.
            if (url.startsWith("res:"))
            {
                ii = Image.createImage(TextUtil.replace(url,"res:", ""));
                return ii;
            }
            String sss = null;
            byte[] bac = null;
            // Links come from markup, so "&amp;" is turned back into "&" before resolving.
            sss = resolveUrl(TextUtil.replace(url,"&amp;", "&"));
            String contentType = null;
            CacheEntry enr = cache.getEntry(sss);
            if (enr == null)
            {
                HttpRequest2 ri = new HttpRequest2(sss, "GET",null, null);
                bac = HttpHelper.sendHttpRequest(ri, null, this);
                // URLs with a query string are never cached, so each such image is fetched again.
                if (sss.indexOf('?') == -1) //GETリクエストのパラメータ
                {
                    cache.put(sss, HttpHelper.contentType, bac);
                }
                contentType = HttpHelper.contentType;

            }
            else
            {
                bac = enr.data;
                contentType = enr.contentType;
            }
            // Type is matched by case-insensitive substring. Only PNG, GIF (first frame via
            // getFrame) and JPEG are decoded; an unknown type or a null body returns
            // placeholderImage, and an exception returns null.
            if (contentType != null && bac != null)
            {
                if (contentType.toLowerCase().indexOf("image/png") != -1)
                { //for png
                    ii = Image.createImage(bac, 0, bac.length);
                }
                else if (contentType.toLowerCase().indexOf("image/gif") !=
                         -1)
                { //for gif
                    GifDecoder gd = GifDecoder.decode(bac);
                    if (gd != null && gd.getFrameCount() > 0)
                    {
                        ii = gd.getFrame();
                    }
                }
                else if (contentType.toLowerCase().indexOf("image/jpeg") !=
                         -1)
                { //for jpeg
                    ii = Image.createImage(bac, 0, bac.length);
                }
            }
            if (ii != null)
            {
                return ii;
            }
            else
            {
                return placeholderImage;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public Hashtable parseCss(String url)
    {
        try
        {
            // The url is used as given, without resolveUrl; unlike loadImage, stylesheets are
            // cached even when the URL has a query.
            byte bac[] = cache.get(url);
            if (bac == null)
            {
                HttpRequest2 re = new HttpRequest2(url, "GET", null, null);
                bac = HttpHelper.sendHttpRequest(re, null, this);
                cache.put(url, HttpHelper.contentType, bac);
            }
            ByteArrayInputStream bais = null;
            bais = new ByteArrayInputStream(bac);
            InputStreamReader ir = new InputStreamReader(bais);
            Hashtable hh = new Hashtable(); //selector -> Vector of declaration lines
            String sel = ""; //selector;
            Vector setting = null;
            String s1 = "";
            // Each line has all spaces removed, so ".title{color:red;}" yields key "title" with
            // one entry "color:red;". Several declarations on one line stay one string, and "a, b"
            // becomes the single key "a,b".
            left: while (true)
            {
                if (s1.length() == 0)
                {
                    s1 = TextUtil.readLine(ir);
                    if (s1 == null)
                    {
                        break left;
                    }
                    s1 = TextUtil.replace(s1," ", "").trim();
                }
                if (s1.length() > 0)
                {
                    // A closing brace stores the collected declarations under the current
                    // selector, and the rest of the line is processed again.
                    if (s1.charAt(0) == '}')
                    {
                        if (setting != null)
                        {
                            hh.put(sel, setting);
                            sel = "";
                            setting = null;
                        }
                        s1 = s1.substring(1);
                    }
                    else if (s1.indexOf('{') != -1 && (s1.indexOf('}') == -1 || s1.indexOf('{') < s1.indexOf('}')))
                    {
                        // A '{' at column 0 reuses the selector read from an earlier line; only
                        // one leading '.' is stripped.
                        String se = s1.indexOf('{') == 0 ? sel : s1.substring(0, s1.indexOf('{'));
                        if (se.length() > 0)
                        {
                            if (se.charAt(0) == '.')
                            {
                                se = se.substring(1);
                            }
                            sel = se;
                            setting = new Vector();
                        }
                        s1 = s1.substring(s1.indexOf('{') + 1);
                    }
                    else if (setting == null)
                    {
                        // a selector whose brace opens on a later line
                        sel = s1;
                        s1 = "";
                    }
                    else
                    {
                        // Text up to the next '}' (or the end of the line) is one declaration
                        // entry; the '}' is left in s1 for the next pass.
                        int end = s1.indexOf('}') == -1 ? s1.length() : s1.indexOf('}');
                        setting.addElement(s1.substring(0, end));
                        s1 = s1.substring(end);
                    }
                }
            }
            return hh;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            // A text field's new value is handed over as a string through selectIndex.
            if (currentTextInput instanceof TextInput)
            {
                currentTextInput.selectIndex(textBox.getString());
                textBox = null;
            }
            else
            if (currentTextInput instanceof OptionList)
            {
                OptionList options = (OptionList) currentTextInput;

                // Kind 5 is single choice: the chosen index is passed as a decimal string, such as
                // "2".
                if (options.kind == 5)
                {
                    currentTextInput.selectIndex(choiceList.getSelectedIndex() + "");
                }
                else
                {
                    int iii = choiceList.size();
                    boolean[] bs = new boolean[iii];
                    choiceList.getSelectedFlags(bs);
                    // Only items whose checked state differs from the list are toggled, so
                    // unchanged items keep their state.
                    for (int i = 0; i < iii; i++)
                    {
                        if (bs[i] != options.isChecked(i))
                        {
                            options.toggleItem(i);
                        }
                    }
                    options.selectFirstChecked();
                }
                choiceList=null;
            }
            display.setCurrent(previousDisplay);
            currentTextInput=null;
            previousDisplay = null;
        }
        else
        if (command == backCommand)
        {
            // Back restores the previous screen and discards anything typed or selected.
            display.setCurrent(previousDisplay);
            currentTextInput=null;
            previousDisplay = null;
        }
    }

    /** Opens a TextBox for a page's input, or a List for its select; commandAction takes the answer back. */
    public void open(Selectable field)
    {
        Displayable d;
        if (field instanceof TextInput)
        {
            // The text box starts with the field's current value and accepts at most 256
            // characters of any kind.
            d = textBox = new TextBox(null, ((TextInput) field).value, 256, TextField.ANY);
        }
        else
        {
            OptionList o = (OptionList) field;
            // Kind 5 opens an exclusive list preselected at selectedIndex; any other kind opens a
            // multiple list that mirrors each item's checked flag.
            d = choiceList = new List(o.title, o.kind == 5 ? List.EXCLUSIVE : List.MULTIPLE);
            for (int i = 0; i < o.labels.size(); i++)
            {
                choiceList.append((String) o.labels.elementAt(i), null);
                choiceList.setSelectedIndex(i, o.kind == 5 ? i == o.selectedIndex : o.isChecked(i));
            }
        }
        currentTextInput = field;
        previousDisplay = renderer;
        d.addCommand(okCommand);
        d.addCommand(backCommand);
        d.setCommandListener(this);
        display.setCurrent(d);
    }

    public int stringWidth(String s)
    {
        return f.stringWidth(s);
    }
}
