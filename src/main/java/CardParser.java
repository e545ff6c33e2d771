import java.util.Vector;

public class CardParser
{
    public static Vector parse(Vector tokens)
    {
        return new Vector();
    }
}
