/*
 * Maps lower-case color names to AWT color constants and wraps AWT's darker and brighter shifts.
 * The static block fills the map once, when the class is loaded.
 */
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class MyColorBrewer {
	/**
	 * Common lower-case color names.
	 */
	public static final Map<String, Color> COMMON_COLOR_PALETTE = new HashMap<String, Color>();
	
	static {
		COMMON_COLOR_PALETTE.put("red", Color.RED);
		COMMON_COLOR_PALETTE.put("green", Color.GREEN);
		COMMON_COLOR_PALETTE.put("blue", Color.BLUE);
		COMMON_COLOR_PALETTE.put("yellow", Color.YELLOW);
		COMMON_COLOR_PALETTE.put("orange", Color.ORANGE);
		COMMON_COLOR_PALETTE.put("pink", Color.PINK);
		COMMON_COLOR_PALETTE.put("cyan", Color.CYAN);
		COMMON_COLOR_PALETTE.put("magenta", Color.MAGENTA);
		COMMON_COLOR_PALETTE.put("black", Color.BLACK);
		COMMON_COLOR_PALETTE.put("white", Color.WHITE);
		COMMON_COLOR_PALETTE.put("gray", Color.GRAY);
		// Both spellings map to the same constant, so either one is accepted as a key.
		COMMON_COLOR_PALETTE.put("grey", Color.GRAY);
		COMMON_COLOR_PALETTE.put("lightgray", Color.LIGHT_GRAY);
		COMMON_COLOR_PALETTE.put("darkgray", Color.DARK_GRAY);
	}
	
	/**
	 * AWT returns a new Color with each component multiplied by 0.7, so red 200 becomes 140.
	 */
	public static Color darker(Color c) {
		return c.darker();
	}
	
	/**
	 * AWT divides each component by 0.7 and caps the result at 255; components at zero are first
	 * raised to a small minimum so that black can brighten.
	 */
	public static Color brighter(Color c) {
		return c.brighter();
	}
}
