/**
 * One entry of a Menu. Types: 0 entry (selectable; with choices, left/right change selected),
 * 1 line, 2 wrapped text line, 3 command (label + target menu), 4 image, 7 two-column row,
 * 8 selectable multi-line entry, 10 separator line.
 */
public final class Item {

	public int type;

	/**
	 * Index into Engine.texts, or -1 when target holds the text.
	 */
	public int titleId;

	/**
	 * Index into choices for a choice entry.
	 */
	public int selected;

	/**
	 * Extra space above the item.
	 */
	public int offset;

	public Menu parent;

	/**
	 * Font: 0 plain, 1 bold.
	 */
	public int style;

	/**
	 * Extra horizontal position and extra space above.
	 */
	public int x, y;

	/**
	 * 0 places the item left-aligned at the menu's textX, otherwise the menu's anchor applies.
	 */
	public int align = 1;

	/**
	 * A Menu for commands, the text String, String[] lines, {left, right} of a row, int[]{width, x}
	 * of a separator or byte[]{slot, gap} of an image.
	 */
	public Object target;

	/**
	 * Text ids of a choice entry, null for other items. Read by Menu.
	 */
	int[] choices;

	/**
	 * Width of a two-column row. Read by Menu.
	 */
	int width;

	public Item(int type, int textId) {
		this(type, textId, null);
	}

	public Item(int type, int textId, Object target) {
		this.type = type;
		this.titleId = textId;
		this.target = target;
	}

	public Item(int type, int[] choiceTextIds, Object target) {
		this(type, -1, target);
		choices = choiceTextIds;
	}

	public Item(int type, String left, String right, int width) {
		this(type, -1, new String[]{left, right});
		this.width = width;
	}

	/**
	 * Space put above an item that should stand apart: half a font line.
	 */
	public final int defaultOffset() {
		return GMIDlet.fontHeight(0) >> 1;
	}
}
