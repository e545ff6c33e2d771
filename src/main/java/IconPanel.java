/*
 * Icon widget state: an image, two colors that default to white (0xFFFFFF), and a height and order
 * set together. draw just returns order.
 */
import javax.microedition.lcdui.Image;

public class IconPanel extends Widget {
	public int color = 16777215;
	public int highlightColor = 16777215;
	public Image icon;

	public IconPanel(final int n) {
		super(false, -1, n, (byte) 7);
	}

	public void setPosition(final int height, final int order) {
		this.height = height;
		this.order = order;
	}

	public void setColor(final int color) {
		this.color = color;
	}

	public int draw() {
		return this.order;
	}

	public void setIcon(final Image icon) {
		this.icon = icon;
	}
}
