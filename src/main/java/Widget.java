/**
 * Holds a widget's kind, id, bounds, order and enabled flag; the constructor sets four of these, x
 * and y are set through setters, and subclasses supply draw.
 */
public abstract class Widget
{
    public byte kind;
    public int id=-1;
    public int x, y, width, height;
    public int order;
    public boolean enabled;

    public Widget(boolean enabled, int id, int width, byte kind)
    {
        this.enabled=enabled;
        this.id = id;
        this.width = width;
        this.kind = kind;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public abstract int draw();
}
