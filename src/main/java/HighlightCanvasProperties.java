import java.awt.Color;

/**
 * Highlight settings of one node or edge. A null field is unset, and the viewer keeps its own
 * look for it.
 */
public class HighlightCanvasProperties {
	public Color rgb = null;
	public Integer thickness = null;
	public Integer size = null;
	public Boolean visible = null;
	public Integer depth = null;
	// A fraction: opacity=40 in a script gives 0.4.
	public Float opacity = null;
	public Boolean autonode = null;
	public Boolean label = null;
	// The script line that set these properties last.
	public int priority = 0;
	
	/**
	 * Copies every field that is set in other onto this one, and other's priority.
	 */
	public void update(HighlightCanvasProperties other) {
		if (other.rgb != null) {
			rgb = other.rgb;
		}
		if (other.thickness != null) {
			thickness = other.thickness;
		}
		if (other.size != null) {
			size = other.size;
		}
		if (other.visible != null) {
			visible = other.visible;
		}
		if (other.depth != null) {
			depth = other.depth;
		}
		if (other.opacity != null) {
			opacity = other.opacity;
		}
		if (other.autonode != null) {
			autonode = other.autonode;
		}
		if (other.label != null) {
			label = other.label;
		}
		priority = other.priority;
	}
	
	public HighlightCanvasProperties clone() {
		HighlightCanvasProperties properties = new HighlightCanvasProperties();
		properties.update(this);
		return properties;
	}
}
