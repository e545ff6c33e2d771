/*
 * Turns CardParser's items into rows, paints them and handles key input for one card of a page.
 * render picks the card, wraps text to the screen width between the margins and hands onevent
 * tables to the client. paint draws the rows from scroll offset top and highlights every row that
 * shares the focused row's target. Row positions are computed each time by summing row heights, so
 * a widget's draw() result decides its height. Pressing fire on a link builds the URL, and for a
 * <go> the query or POST body from its parameters, then starts the client's thread to fetch it.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a card of a page on the client's display. Each row is a wrapped line of text
 * (String), a line of a link ({line, target}: an href or a <go>), or a Widget (TextInput,
 * OptionList, IconPanel for an image). Up and down move between links and fields or scroll.
 */
public class PageRenderer extends Canvas
{
    public Vector rows = new Vector();
    private NetworkClient client;
    private String charset;
    private int focus = -1, top;

    public PageRenderer(NetworkClient client)
    {
        this.client = client;
        // The parser reads this client for its line height, so it must be set before
        // CardParser.parse runs.
        CardParser.client = client;
        setFullScreenMode(true);
    }

    public void clear()
    {
        rows = new Vector();
        focus = -1;
        top = 0;
    }

    public void render(Vector items, String charset)
    {
        this.charset = charset;
        // render appends to rows and does not empty them; clear() resets rows, focus and scroll.
        items = items == null ? new Vector() : items;
        // a deck shows the card its URL's fragment names, else its first card
        int from = card(items, client.request == null ? null : client.request.getFragment());
        // When the fragment names no card, the first card is used. With no card at all, from stays
        // -1 and every item is shown.
        from = from < 0 ? card(items, null) : from;
        for (int i = Math.max(from, 0); i < items.size(); i++)
        {
            Object o = items.elementAt(i);
            Object[] a = o instanceof Object[] ? (Object[]) o : null;
            if (o instanceof String)
            {
                addLines((String) o, null);
            }
            else if (o instanceof Widget)
            {
                rows.addElement(o);
            }
            else if (o instanceof Hashtable)
            {
                // The client receives each onevent table; it adds no row.
                client.setEvent((Hashtable) o);
            }
            else if (a[0].equals("card"))
            {
                // The chosen card's own entry only contributes its title line; reaching the next
                // card ends this card's rows.
                if (i > from)
                {
                    break;
                }
                if (a[2] != null)
                {
                    addLines((String) a[2], null);
                }
            }
            else if (a[0].equals("a"))
            {
                addLines((String) a[1], a[2]);
            }
            else
            {
                Image img = client.loadImage((String) a[1]);
                if (img != null)
                {
                    IconPanel p = new IconPanel(img.getWidth());
                    p.setIcon(img);
                    p.setPosition(img.getHeight(), img.getHeight());
                    rows.addElement(p);
                }
                else if (a[2] != null)
                {
                    addLines((String) a[2], null);
                }
            }
        }
        client.display.setCurrent(this);
        repaint();
    }

    private static int card(Vector items, String id)
    {
        for (int i = 0; i < items.size(); i++)
        {
            Object o = items.elementAt(i);
            // A null id matches the first card of any id.
            if (o instanceof Object[] && ((Object[]) o)[0].equals("card") && (id == null || id.equals(((Object[]) o)[1])))
            {
                return i;
            }
        }
        return -1;
    }

    private void addLines(String text, Object target)
    {
        Vector lines = TextUtil.wrapText(text, client.screenWidth - 2 * client.marginX);
        for (int i = 0; i < lines.size(); i++)
        {
            // Every wrapped line of a link carries the same target object, so focus and
            // highlighting treat the lines as one link.
            rows.addElement(target == null ? lines.elementAt(i) : new Object[] {lines.elementAt(i), target});
        }
    }

    protected void paint(Graphics g)
    {
        Vector r = rows;
        int x = client.marginX, y = client.marginY - top, w = client.screenWidth - 2 * x;
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(client.f);
        for (int i = 0; i < r.size(); i++)
        {
            Object o = r.elementAt(i);
            int h = height(o);
            // Targets are compared by identity, so all lines of the focused link are tinted.
            if (focus >= 0 && target(i) == target(focus))
            {
                g.setColor(0xc0d8ff);
                g.fillRect(x, y, w, h);
            }
            g.setColor(o instanceof Object[] ? 0x0000cc : 0);
            if (o instanceof IconPanel)
            {
                g.drawImage(((IconPanel) o).icon, x, y, Graphics.TOP | Graphics.LEFT);
            }
            else if (o instanceof Widget)
            {
                String s = o instanceof TextInput ? ((TextInput) o).value : ((OptionList) o).selectedText;
                g.drawRect(x, y, w - 1, h - 1);
                // A field is drawn as a box holding its current text or the select's chosen text.
                g.drawString(s == null ? "" : s, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawString(o instanceof String ? (String) o : (String) ((Object[]) o)[0], x, y, Graphics.TOP | Graphics.LEFT);
            }
            y += h;
        }
    }

    protected void keyPressed(int key)
    {
        int a = getGameAction(key);
        Object t = target(focus);
        if (a == UP || a == DOWN)
        {
            int d = a == UP ? -1 : 1, i = focus + d, view = client.screenHeight - 2 * client.marginY;
            // The scan skips rows with no target and the remaining lines of the current link, so
            // each press moves one whole link or field.
            while (i >= 0 && i < rows.size() && (target(i) == null || target(i) == t))
            {
                i += d;
            }
            int y = y(i);
            // Focus moves only when the next target row lies wholly inside the visible area;
            // otherwise the page scrolls one line and focus stays.
            if (i >= 0 && i < rows.size() && y >= top && y + height(rows.elementAt(i)) <= top + view)
            {
                focus = i;
            }
            else
            {
                // The scroll is clamped between 0 and total height minus view height. For example,
                // content 500 high and a view of 280 give a maximum of 220, and content shorter
                // than the view stays at 0.
                top = Math.max(0, Math.min(top + d * client.lineHeight, y(rows.size()) - view));
            }
        }
        else if (a == FIRE && t instanceof Selectable)
        {
            client.open((Selectable) t);
        }
        else if (a == FIRE && t != null)
        {
            // A plain link's target is its href string; a <go> target supplies its url. Both are
            // resolved against the client before use.
            String url = client.resolveUrl(t instanceof String ? (String) t : ((HttpRequest) t).url);
            byte[] body = null;
            if (t instanceof HttpRequest)
            {
                // a <go>'s fields go out as the query of a GET or the body of a POST
                HttpRequest go = (HttpRequest) t;
                StringBuffer q = new StringBuffer();
                for (int i = 0; i < go.paramNames.size(); i++)
                {
                    // Names and values are form-encoded and joined with '&'; for example, q with
                    // the text "a b" gives "q=a+b".
                    q.append(i == 0 ? "" : "&").append(encode((String) go.paramNames.elementAt(i)));
                    // value turns a field object, stored by CardParser, into its current text at
                    // the moment of the press.
                    q.append('=').append(encode(value(go.paramValues.elementAt(i))));
                }
                if (go.method.equals("POST"))
                {
                    body = q.toString().getBytes();
                }
                else if (q.length() > 0)
                {
                    // A GET adds the query with '?' or, when the URL already has a query, with
                    // '&'.
                    url += (url.indexOf('?') == -1 ? "?" : "&") + q;
                }
            }
            client.load(url);
            if (body != null)
            {
                // Assigned after client.load(url), so this POST request is the one in place when
                // the client's thread starts below.
                client.request = new HttpRequest2(url, "POST", body, null);
            }
            new Thread(client).start();
        }
        repaint();
    }

    private int y(int row)
    {
        int y = 0;
        // A row index past the end gives the total height of all rows, which the scroll clamp
        // uses.
        for (int i = 0; i < row && i < rows.size(); i++)
        {
            y += height(rows.elementAt(i));
        }
        return y;
    }

    private int height(Object row)
    {
        // A widget's row height is whatever its draw() returns; every other row is one line high.
        return row instanceof Widget ? ((Widget) row).draw() : client.lineHeight;
    }

    private Object target(int row)
    {
        Object o = row < 0 || row >= rows.size() ? null : rows.elementAt(row);
        // Link rows yield their target, a Selectable widget is its own target, and text or
        // out-of-range rows yield null.
        return o instanceof Object[] ? ((Object[]) o)[1] : o instanceof Selectable ? o : null;
    }

    /** A field's value as sent: a select's chosen values joined by ';'. */
    private static String value(Object v)
    {
        if (v instanceof OptionList)
        {
            OptionList o = (OptionList) v;
            String s = "";
            for (int i = 0; i < o.ids.size(); i++)
            {
                // Kind 5 (single select) sends only the selected index's id; other kinds send
                // every checked id, so checked ids a and c give "a;c".
                if (o.kind == 5 ? i == o.selectedIndex : o.isChecked(i))
                {
                    s += (s.length() > 0 ? ";" : "") + o.ids.elementAt(i);
                }
            }
            return s;
        }
        return v instanceof TextInput ? ((TextInput) v).value : v == null ? "" : (String) v;
    }

    private String encode(String s)
    {
        byte[] b;
        try
        {
            // The bytes use the page's charset, falling back to the platform default when that
            // charset is not supported.
            b = s.getBytes(charset == null ? "UTF-8" : charset);
        }
        catch (Exception e)
        {
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++)
        {
            int c = b[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) != -1)
            {
                sb.append((char) c);
            }
            else
            {
                // Space becomes '+', and any other byte becomes two uppercase hex digits. 0x100|c
                // keeps a leading zero: 0x2F gives "12f", which becomes "2F".
                sb.append(c == ' ' ? "+" : "%" + Integer.toHexString(0x100 | c).substring(1).toUpperCase());
            }
        }
        return sb.toString();
    }
}
