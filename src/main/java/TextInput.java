public class TextInput implements Selectable
{
    public void selectIndex(String value)
    {
    }
}
