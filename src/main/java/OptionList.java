/*
 * Keeps option entries as parallel vectors of ids and labels, and tracks one selected entry whose
 * label is truncated to maxWidth pixels. In kind 6 a third vector holds a check flag per entry,
 * selection comes from those flags, and selectIndex does nothing. In other kinds, the first item
 * added and any item added with the flag set become selected. Each label can widen height to its
 * width plus 24, capped at maxWidth.
 */
import java.util.Vector;

public class OptionList extends Widget implements Selectable {

	// -- instance fields -------------------------------------------------------------------------

	public Vector labels;
	public String title;
	public Vector ids;
	public Vector checked;
	public String selectedText;
	public int maxWidth;
	public NetworkClient layout;
	public int selectedIndex;

	// -- constructor -----------------------------------------------------------------------------

	public OptionList(final int n, final int n2, final byte b, final NetworkClient layout) {
		super(true, n, n2, b);
		this.labels = new Vector() ;
		this.ids = new Vector();
		this.maxWidth = 100;
		this.layout = layout;
		if (b == 6) {
			this.checked = new Vector();
		}
		// order starts at the layout's line height; draw reports it plus 2.
		this.order = layout.lineHeight;
	}

	// -- instance methods ------------------------------------------------------------------------

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void addItem(final String s, final String s2, final boolean b) {
		this.ids.addElement(s);
		this.labels.addElement(s2);
		final int stringWidth = this.layout.stringWidth(s2);
		// Height only grows. With maxWidth 100, a 60-pixel label sets height to 84, while a
		// 90-pixel label caps it at 100.
		if (stringWidth > this.height) {
			if (stringWidth + 24 > this.maxWidth) {
				this.height = this.maxWidth;
			} else {
				this.height = stringWidth + 24;
			}
		}
		if (this.kind == 6) {
			this.checked.addElement(new Boolean(b));
			if (b) {
				// The new entry sits at size minus one, so the last checked item added becomes the
				// selection.
				this.selectedIndex = this.checked.size() - 1;
				this.selectedText = (String) this.labels
						.elementAt(this.selectedIndex);
				if (this.layout.stringWidth(this.selectedText) > this.maxWidth) {
					this.selectedText = TextUtil
							.truncateToWidth(this.selectedText,
									this.maxWidth);
				}
			}
		} else {
			if (this.ids.size() == 1) {
				// The index is passed as a decimal string and parsed back by selectIndex.
				this.selectIndex(this.ids.size() - 1 + "");
			}
			if (b) {
				this.selectIndex(this.ids.size() - 1 + "");
			}
		}
	}

	public void toggleItem(final int n) {
		if (this.kind != 6) {
			return;
		}
		if (this.checked.size() <= n || n < 0) {
			return;
		}
		final boolean b = !((Boolean) this.checked.elementAt(n)).booleanValue();
		this.checked.setElementAt(new Boolean(b), n);
	}

	public boolean isChecked(final int n) {
		return n >= 0 && n < this.checked.size()
				&& ((Boolean) this.checked.elementAt(n)).booleanValue();
	}

	public void selectFirstChecked() {
		if (this.kind != 6) {
			return;
		}
		for (int i = 0; i < this.checked.size(); ++i) {
			if (((Boolean) this.checked.elementAt(i)).booleanValue()) {
				this.selectedIndex = i;
				this.selectedText = (String) this.labels
						.elementAt(this.selectedIndex);
				if (this.layout.stringWidth(this.selectedText) > this.maxWidth) {
					this.selectedText = TextUtil.truncateToWidth(
							this.selectedText, this.maxWidth);
				}
				return;
			}
		}
		// With no entry checked, the index falls back to 0 and the selected text is cleared.
		this.selectedIndex = 0;
		this.selectedText = null;
	}

	public void selectIndex(final String s) {
		if (this.kind == 6) {
			return;
		}
		this.selectedIndex = Integer.parseInt(s);
		this.selectedText = (String) this.labels.elementAt(this.selectedIndex);
		if (this.layout.stringWidth(this.selectedText) > this.maxWidth) {
			this.selectedText = TextUtil.truncateToWidth(this.selectedText,
					this.maxWidth);
		}
	}

	public int draw() {
		return this.order + 2;
	}
}
