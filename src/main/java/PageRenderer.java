import java.util.Vector;

public class PageRenderer
{
    public PageRenderer(NetworkClient client) { }
    public void clear() { }
    public void render(Vector items, String charset) { }
}
