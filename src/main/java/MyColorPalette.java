import java.awt.Color;

/**
 * A categorical palette of clearly distinct colors: ColorBrewer's qualitative "Set1".
 */
public class MyColorPalette {
	private static final Color[] colors = new Color[] {
		new Color(228, 26, 28),
		new Color(55, 126, 184),
		new Color(77, 175, 74),
		new Color(152, 78, 163),
		new Color(255, 127, 0),
		new Color(255, 255, 51),
		new Color(166, 86, 40),
		new Color(247, 129, 191),
		new Color(153, 153, 153)
	};
	
	private int next = 0;
	
	/**
	 * Throws for an index past the end of the palette.
	 */
	public Color getColor(int index) {
		return colors[index];
	}
	
	/**
	 * The colors in turn, from the first, starting again after the last.
	 */
	public Color getNextColor() {
		Color c = colors[next];
		next = (next + 1) % colors.length;
		return c;
	}
}
