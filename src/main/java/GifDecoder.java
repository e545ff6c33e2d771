import javax.microedition.lcdui.Image;

public class GifDecoder
{
    public static GifDecoder decode(byte[] data) { return null; }
    public int getFrameCount() { return 0; }
    public Image getFrame() { return null; }
}
