import java.util.HashMap;

/**
 * A vertex of the graph. Several nodes may share one name; each is a vertex of its own.
 */
public class Node {
	public String name = null;
	public HashMap<String, String> attributes = new HashMap<String, String>();
	
	public Node(String name) {
		this.name = name;
	}
}
