/*
 * Walks the token list once and keeps the open link, <go>, <onevent>, <select> and <option> as
 * local state, so that text and nested tags attach to the right item. Plain text goes to the open
 * option, else the open link's label, else the running text buffer. flush turns that buffer into a
 * String item before any block item is added. Named inputs and selects are also kept by name; once
 * every token is read, each <go>'s '$' parameter values are replaced by the matching field object.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns the tokens of a WML (or XHTML-MP) page into the items PageRenderer lays out:
 * String text ('\n' breaks), {"card", id, title}, {"a", label, target} (a link's href or
 * a <go>'s HttpRequest), {"img", src, alt}, TextInput and OptionList fields, and a
 * Hashtable (type, href) for an <onevent>.
 */
public class CardParser
{
    public static NetworkClient client; // set by PageRenderer, for the fields' sizes

    public static Vector parse(Vector tokens)
    {
        Vector items = new Vector(), gos = new Vector();
        Hashtable fields = new Hashtable(), event = null;
        StringBuffer text = new StringBuffer(), option = null;
        Object[] link = null;
        HttpRequest go = null;
        OptionList select = null;
        String selected = null, value = null;
        boolean on = false;
        for (int i = 0; i < tokens.size(); i++)
        {
            String t = (String) tokens.elementAt(i);
            if (!t.startsWith("<"))
            {
                // Hex entities are decoded before named ones. The text then joins the open option,
                // else the open link's label, else the page text.
                t = TextUtil.decodeHtmlEntities(TextUtil.decodeHexEntities(t));
                (option != null ? option : link != null ? (StringBuffer) link[1] : text).append(t);
                continue;
            }
            // Appending " >" guarantees that both indexOf calls find something. For example,
            // "<br/>" gives "br/" and then "br", and "</p>" gives "/p".
            String n = t.toLowerCase() + " >";
            n = n.substring(1, Math.min(n.indexOf(' '), n.indexOf('>')));
            if (n.endsWith("/"))
            {
                n = n.substring(0, n.length() - 1);
            }
            String name = attr(t, "name");
            if (n.equals("br") || n.equals("p") || n.equals("/p"))
            {
                text.append('\n');
            }
            else if (n.equals("card"))
            {
                flush(items, text);
                items.addElement(new Object[] {"card", attr(t, "id"), attr(t, "title")});
            }
            else if (n.equals("a") || n.equals("anchor") || n.equals("do"))
            {
                flush(items, text);
                String label = attr(t, "label");
                // A label attribute seeds the link text, and the text between the tags is appended
                // to it. link[2] may later be replaced by a nested <go>.
                link = new Object[] {"a", new StringBuffer(label == null ? "" : label), attr(t, "href")};
            }
            else if ((n.equals("/a") || n.equals("/anchor") || n.equals("/do")) && link != null)
            {
                String label = link[1].toString().trim();
                // A link with neither href nor <go> becomes plain text. An empty label becomes "»"
                // so the link still has something to select.
                if (link[2] == null)
                {
                    text.append(label);
                }
                else
                {
                    items.addElement(new Object[] {"a", label.length() > 0 ? label : "»", link[2]});
                }
                link = null;
            }
            else if (n.equals("go"))
            {
                go = new HttpRequest(client);
                // The request's url is what an enclosing <onevent> records; inside a link or <do>,
                // the request itself becomes the link's target.
                go.setUrl(attr(t, "href"));
                go.setMethod(attr(t, "method"));
                gos.addElement(go);
                if (event != null)
                {
                    event.put("href", go.url);
                }
                else if (link != null)
                {
                    link[2] = go;
                }
            }
            else if (n.equals("postfield") && go != null)
            {
                // Only applies once a <go> has been seen; go is never reset, so postfields after a
                // closed <go> still join the last one.
                go.addParam(name, attr(t, "value"));
            }
            else if (n.equals("onevent"))
            {
                event = new Hashtable();
                event.put("type", attr(t, "type"));
                items.addElement(event);
            }
            else if (n.equals("/onevent"))
            {
                event = null;
            }
            else if (n.equals("img"))
            {
                flush(items, text);
                items.addElement(new Object[] {"img", attr(t, "src"), attr(t, "alt")});
            }
            else if (n.equals("input") && name != null)
            {
                flush(items, text);
                TextInput in = new TextInput(attr(t, "value"), client.lineHeight);
                fields.put(name, in);
                items.addElement(in);
            }
            else if (n.equals("select") && name != null)
            {
                flush(items, text);
                String m = attr(t, "multiple");
                // Kind 6 is used when "multiple" is present and not "false", else kind 5;
                // PageRenderer.value reads these two kinds differently.
                select = new OptionList(-1, 0, (byte) (m != null && !m.equals("false") ? 6 : 5), client);
                String title = attr(t, "title");
                select.setTitle(title == null ? name : title);
                // Wrapping the value in ';' lets an option match one entry of a ';'-separated
                // list. For example, value="a;c" gives ";a;c;", which contains ";c;".
                selected = ";" + attr(t, "value") + ";";
                fields.put(name, select);
                items.addElement(select);
            }
            else if (n.equals("option") && select != null)
            {
                value = attr(t, "value");
                // An option is preset when its tag has " selected" or its value appears in the
                // select's value list.
                on = t.indexOf(" selected") != -1 || selected.indexOf(";" + value + ";") != -1;
                option = new StringBuffer();
            }
            else if (n.equals("/option") && option != null)
            {
                select.addItem(value, option.toString().trim(), on);
                option = null;
            }
            else if (n.equals("/select") || n.equals("/card"))
            {
                // Closing a select or card both ends option collection for that select and flushes
                // any pending text.
                select = null;
                flush(items, text);
            }
        }
        flush(items, text);
        // a <postfield value="$(name)"> sends the field of that name
        for (int i = 0; i < gos.size(); i++)
        {
            Vector v = ((HttpRequest) gos.elementAt(i)).paramValues;
            for (int j = 0; j < v.size(); j++)
            {
                String s = (String) v.elementAt(j);
                if (s != null && s.startsWith("$"))
                {
                    // "$(name)" and "$name" both reduce to name. The field object itself is
                    // stored, not its current text, so its value is read only when the link is
                    // followed; unknown names become "".
                    Object f = fields.get(TextUtil.replace(TextUtil.replace(s.substring(1), "(", ""), ")", ""));
                    v.setElementAt(f == null ? "" : f, j);
                }
            }
        }
        return items;
    }

    private static void flush(Vector items, StringBuffer text)
    {
        // Text that is only whitespace is dropped, and the buffer is always emptied.
        String s = text.toString().trim();
        if (s.length() > 0)
        {
            items.addElement(s);
        }
        text.setLength(0);
    }

    /** The value of a tag's attribute, entities decoded; null when it has none. */
    public static String attr(String tag, String name)
    {
        // The leading space keeps "name=" from matching inside a longer attribute name; the match
        // is on the raw tag, so case matters.
        int i = tag.indexOf(" " + name + "=");
        if (i == -1)
        {
            return null;
        }
        // i now points just past '='. For an unquoted value, the quote becomes a space and i steps
        // back one, so that i+1 is still the first value character.
        i += name.length() + 2;
        char q = tag.charAt(i);
        if (q != '"' && q != '\'')
        {
            q = ' ';
            i--;
        }
        int e = tag.indexOf(q, i + 1);
        // Without a closing delimiter, the value runs to the tag's last character and drops it.
        // For example, <go href=x.wml> gives "x.wml", and href="u" gives "u".
        return TextUtil.decodeHtmlEntities(tag.substring(i + 1, e == -1 ? tag.length() - 1 : e));
    }
}
