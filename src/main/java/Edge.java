import java.util.HashMap;

/**
 * An edge of the graph; the graph holds its endpoints.
 */
public class Edge {
	public HashMap<String, String> attributes = new HashMap<String, String>();
}
