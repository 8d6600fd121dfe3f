import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of items laid out top-down from top, with soft-key commands at the bottom. Positions
 * are kept relative to the first item, so Engine may change top before each paint.
 */
public final class Menu {

	/**
	 * The selection mark, drawn on both sides of the selected entry, and the page arrows.
	 */
	public static Sprite arrow;

	public static Engine engine;

	/**
	 * The menu activated last.
	 */
	public static Menu focus;

	/**
	 * Bit 0x1 lays the menu out as a table: items stand at their own x; the other bits are read by Engine.
	 */
	public int flags;

	/**
	 * Graphics anchor and x of the text.
	 */
	public int anchor, textX;

	public int top, width, height;

	/**
	 * Lowest y the items may reach when > 0, else two font lines above the bottom.
	 */
	public int maxHeight;

	public Vector items = new Vector();

	public Item leftCommand, rightCommand;

	/**
	 * Run by the left soft key and fire when there is no leftCommand.
	 */
	public Item nextItem;

	public Engine listener;

	/**
	 * Page arrows of paged text.
	 */
	public boolean hasNext, hasPrevious;

	/**
	 * Index of the selected item in items, -1 when none is selectable.
	 */
	public int selected;

	/**
	 * False ignores picks (the loading screen).
	 */
	public boolean selectable = true;

	/**
	 * Height of two-column rows when > 0, spacing below every item, inset of row texts.
	 */
	public int rowHeight, spacing, border;

	/**
	 * Index of the topmost item shown.
	 */
	private int first;

	/**
	 * top and items at the last layout.
	 */
	private int laidTop;

	private Vector laidItems;

	/**
	 * rowHeight before pack shrank it, 0 when not packed.
	 */
	private int rowMax;

	/**
	 * Per item: start of its space (with offset), y of its content, end of its content, all
	 * relative to the first item; the text lines.
	 */
	private int[] starts, pos, ends;

	private String[][] lines;

	public Menu(int width, int height, int top, int maxHeight) {
		this.width = width;
		this.height = height;
		this.maxHeight = maxHeight;
		if (top >= 0) {
			this.top = top;
		}
		anchor = 17;
		textX = width - 4 - (GMIDlet.imageWidth(15) >> 1);
	}

	public final void add(Item item) {
		items.addElement(item);
		item.parent = this;
	}

	/**
	 * Word-wraps text to the menu's width, one item of type per line.
	 */
	public final void addText(int type, String text) {
		Vector v = new Vector();
		wrap(text, 0, width - 4, v);
		for (int i = 0; i < v.size(); i++) {
			add(new Item(type, -1, v.elementAt(i)));
		}
	}

	/**
	 * Adds an item showing texts[textId], or text when textId is -1.
	 */
	public final Item addEntry(int type, int textId, String text) {
		Item item = new Item(type, textId, text);
		add(item);
		return item;
	}

	/**
	 * Adds one item showing several lines.
	 */
	public final Item addLines(int type, String[] lines) {
		Item item = new Item(type, -1, lines);
		add(item);
		return item;
	}

	/**
	 * Wraps the item texts, places the items and scrolls so the selected one is in view.
	 */
	public final void layout() {
		int n = items.size();
		if (items != laidItems) {
			laidItems = items;
			first = 0;
		}
		laidTop = top;
		if (selected < 0 || selected >= n || !pickable(item(selected))) {
			selected = -1;
			for (int i = n - 1; i >= 0; i--) {
				if (pickable(item(i))) {
					selected = i;
				}
			}
		}
		int view = visible();
		if (rowMax > 0) {
			rowHeight = rowMax;
		}
		int rows = place();
		// A packed table shrinks its rows by the overflow, spread over all rows.
		if (rowMax > 0 && rows > 0 && ends[n - 1] > view) {
			rowHeight = Math.max(GMIDlet.fontHeight(0) + 2, rowHeight - (ends[n - 1] - view + rows - 1) / rows);
			place();
		}
		if (first >= n) {
			first = 0;
		}
		if (selected >= 0) {
			if (selected < first) {
				first = selected;
			}
			while (first < selected && ends[selected] - starts[first] > view) {
				first++;
			}
		}
		while (first > 0 && ends[n - 1] - starts[first - 1] <= view) {
			first--;
		}
	}

	/**
	 * Shrinks rowHeight, not below a font line + 2, so all rows fit, then lays out.
	 */
	public final void pack() {
		rowMax = rowHeight;
		layout();
	}

	public final void activate() {
		focus = this;
		layout();
	}

	public final void paint(Graphics g) {
		if (top != laidTop) {
			layout();
		}
		arrow.update();
		int n = items.size();
		int view = visible();
		int base = top - starts[first];
		for (int i = first; i < n && (i == first || ends[i] - starts[first] <= view); i++) {
			Item it = item(i);
			int y = base + pos[i];
			int h = ends[i] - pos[i];
			boolean mark = i == selected && selectable;
			int font = mark ? 1 : it.style;
			if (it.type == 4) {
				GMIDlet.drawIcon(((byte[]) it.target)[0], width >> 1, y, 17);
			} else if (it.type == 10) {
				int[] t = (int[]) it.target;
				int x = rowX(it, t[0]) + t[1];
				g.setColor(0x545F62);
				g.drawLine(x, y + 1, x + t[0] - 1, y + 1);
			} else if (it.type == 7) {
				// Texts stand border inside the row's ends, the right one right-aligned; a row too
				// narrow for both texts grows and moves left to stay inside the menu.
				String[] s = (String[]) it.target;
				int w = Math.max(it.width, GMIDlet.stringWidth(font, s[0]) + GMIDlet.stringWidth(font, s[1]) + 4);
				int x = Math.max(0, Math.min(rowX(it, w), width - w));
				y += h - GMIDlet.fontHeight(font) >> 1;
				GMIDlet.drawString(font, s[0], x + border, y, 20);
				GMIDlet.drawString(font, s[1], x + w - border, y, 24);
			} else {
				String[] l = lines[i];
				int fh = GMIDlet.fontHeight(pickable(it) ? 1 : it.style);
				int a = anchor;
				int x = textX + it.x;
				if ((flags & 1) != 0 || it.align == 0) {
					a = 20;
					x = (flags & 1) != 0 ? it.x : x;
				}
				int lw = 0;
				for (int k = 0; k < l.length; k++) {
					GMIDlet.drawString(font, l[k], x, y + k * fh, a);
					lw = Math.max(lw, GMIDlet.stringWidth(font, l[k]));
				}
				if (mark) {
					// Arrows pointing outwards on both sides, like "< entry >".
					x -= (a & Graphics.RIGHT) != 0 ? lw : (a & Graphics.HCENTER) != 0 ? lw >> 1 : 0;
					arrow.orientation = 3;
					arrow.draw(x - 3, y + (h >> 1));
					arrow.orientation = 1;
					arrow.draw(x + lw + 3, y + (h >> 1));
				}
			}
		}
		// Page arrows in the middle of the soft-key line.
		int y = height - (GMIDlet.fontHeight(0) >> 1);
		if (hasPrevious) {
			arrow.orientation = 3;
			arrow.draw((width >> 1) - 3, y);
		}
		if (hasNext) {
			arrow.orientation = 1;
			arrow.draw((width >> 1) + 3, y);
		}
		arrow.orientation = 1;
		Item cmd = leftCommand != null ? leftCommand : nextItem;
		if (cmd != null) {
			GMIDlet.drawString(0, Engine.texts[cmd.titleId], 0, height, 36);
		}
		if (rightCommand != null) {
			GMIDlet.drawString(0, Engine.texts[rightCommand.titleId], width, height, 40);
		}
	}

	/**
	 * Up/down move the selection, or scroll a menu without selectable items; left/right change a
	 * choice; fire picks; the soft keys run the commands.
	 */
	public final void handleKey(int key) {
		byte[] k = GMIDlet.keyCodes;
		int n = items.size();
		if (key == k[7] || key == '2' || key == k[8] || key == '8') {
			int d = key == k[7] || key == '2' ? -1 : 1;
			if (selected >= 0) {
				do {
					selected = (selected + d + n) % n;
				} while (!pickable(item(selected)));
				layout();
			} else if (d < 0 ? first > 0 : n > 0 && ends[n - 1] - starts[first] > visible()) {
				first += d;
			}
		} else if (key == k[9] || key == '4' || key == k[10] || key == '6') {
			if (selected >= 0 && selectable && item(selected).choices != null) {
				Item it = item(selected);
				int c = it.choices.length;
				it.selected = (it.selected + (key == k[9] || key == '4' ? c - 1 : 1)) % c;
				layout();
				run(it);
			}
		} else if (key == k[3] || key == '5') {
			if (selected < 0) {
				run(leftCommand != null ? leftCommand : nextItem);
			} else if (selectable) {
				run(item(selected));
			}
		} else if (key == k[12]) {
			run(leftCommand != null ? leftCommand : nextItem);
		} else if (key == k[11]) {
			run(rightCommand);
		}
	}

	/**
	 * Shows the item's target menu, if any, then reports the item to the listener.
	 */
	private void run(Item item) {
		if (item == null) {
			return;
		}
		if (item.target instanceof Menu) {
			engine.setMenu((Menu) item.target);
		}
		if (listener != null) {
			listener.onItem(item, this);
		}
	}

	private Item item(int i) {
		return (Item) items.elementAt(i);
	}

	private static boolean pickable(Item item) {
		return item.type == 0 || item.type == 8;
	}

	/**
	 * Height available to the items below top.
	 */
	private int visible() {
		return (maxHeight > 0 ? maxHeight : height - 2 * GMIDlet.fontHeight(0)) - top;
	}

	/**
	 * Left edge of a row or separator of width w.
	 */
	private int rowX(Item item, int w) {
		if ((flags & 1) != 0) {
			return item.x;
		}
		if (item.align == 0 || (anchor & Graphics.LEFT) != 0) {
			return textX + item.x;
		}
		return textX + item.x - ((anchor & Graphics.RIGHT) != 0 ? w : w >> 1);
	}

	/**
	 * Width a text item may take at its position.
	 */
	private int room(Item item) {
		if ((flags & 1) != 0) {
			return width - item.x;
		}
		int x = textX + item.x;
		if (item.align == 0 || (anchor & Graphics.LEFT) != 0) {
			return width - x;
		}
		return (anchor & Graphics.RIGHT) != 0 ? x : Math.min(x, width - x) << 1;
	}

	/**
	 * Fills starts, pos, ends and lines from the current texts and returns the number of rows.
	 */
	private int place() {
		int n = items.size();
		starts = new int[n + 1];
		pos = new int[n];
		ends = new int[n];
		lines = new String[n][];
		int y = 0;
		int rows = 0;
		for (int i = 0; i < n; i++) {
			Item it = item(i);
			starts[i] = y;
			y += it.offset + it.y;
			pos[i] = y;
			if (it.type == 4) {
				byte[] b = (byte[]) it.target;
				y += GMIDlet.imageHeight(b[0]) + b[1];
			} else if (it.type == 10) {
				y += 3;
			} else if (it.type == 7) {
				rows++;
				y += rowHeight > 0 ? rowHeight : GMIDlet.fontHeight(it.style);
			} else {
				// Texts are read here, so a relayout shows a changed language.
				int font = pickable(it) ? 1 : it.style;
				Vector v = new Vector();
				if (it.target instanceof String[]) {
					String[] s = (String[]) it.target;
					for (int k = 0; k < s.length; k++) {
						wrap(s[k], font, room(it), v);
					}
				} else if (it.choices != null) {
					wrap(Engine.texts[it.titleId] + ": " + Engine.texts[it.choices[it.selected]], font, room(it), v);
				} else {
					wrap(it.titleId >= 0 ? Engine.texts[it.titleId] : (String) it.target, font, room(it), v);
				}
				lines[i] = new String[v.size()];
				v.copyInto(lines[i]);
				y += lines[i].length * GMIDlet.fontHeight(font);
			}
			ends[i] = y;
			y += spacing;
		}
		starts[n] = y;
		return rows;
	}

	/**
	 * Appends the lines of s broken at spaces to fit w, and at each '\n'. A single word wider
	 * than w stays whole.
	 */
	private static void wrap(String s, int font, int w, Vector out) {
		int start = 0;
		int space = -1;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : '\n';
			if (c == ' ' || c == '\n') {
				if (space > start && GMIDlet.stringWidth(font, s.substring(start, i)) > w) {
					out.addElement(s.substring(start, space));
					start = space + 1;
				}
				if (c == '\n') {
					out.addElement(s.substring(start, i));
					start = i + 1;
				}
				space = i;
			}
		}
	}
}
