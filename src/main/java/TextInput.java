/** A page's text field (WML <input>): its value is typed into a TextBox. */
public class TextInput extends Widget implements Selectable
{
    public String value;

    public TextInput(String value, int lineHeight)
    {
        super(true, -1, 0, (byte) 4);
        this.value = value == null ? "" : value;
        order = lineHeight;
    }

    public void selectIndex(String value)
    {
        this.value = value;
    }

    public int draw()
    {
        return order + 2;
    }
}
