/**
 * Lets a widget take a chosen or typed string; TextInput stores it as its value.
 */
public interface Selectable
{
    public void selectIndex(String value);
}
