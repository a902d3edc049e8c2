import edu.uci.ics.jung.graph.Graph;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Attribute queries on the nodes and edges of a graph. An element matches an attribute map when
 * it matches every key, and matches a key when it matches any one of the key's values.
 */
public class GraphUtils {
	/**
	 * Nodes whose attribute equals one of the values of each key. The key "name" is the node's
	 * name, looked up in namesToNodes.
	 */
	public static HashSet<Node> findVerticesWithExactMatch(Graph<Node, Edge> graph,
			MultiValuesHashMap<String, Node> namesToNodes,
			HashMap<String, HashSet<String>> attributes) {
		return findVertices(graph, namesToNodes, attributes, false);
	}
	
	/**
	 * Nodes whose attribute contains one of the values of each key.
	 */
	public static HashSet<Node> findVerticesWithMemberMatch(Graph<Node, Edge> graph,
			MultiValuesHashMap<String, Node> namesToNodes,
			HashMap<String, HashSet<String>> attributes) {
		return findVertices(graph, namesToNodes, attributes, true);
	}
	
	public static HashSet<Edge> findEdgesWithExactMatch(Graph<Node, Edge> graph,
			HashMap<String, HashSet<String>> attributes) {
		return findEdges(graph, attributes, false);
	}
	
	public static HashSet<Edge> findEdgesWithMemberMatch(Graph<Node, Edge> graph,
			HashMap<String, HashSet<String>> attributes) {
		return findEdges(graph, attributes, true);
	}
	
	/**
	 * Operator codes: 11 '>', 12 '>=', 13 '==', 14 '<=', 15 '<' and 16 '!='.
	 */
	public static HashSet<Node> findVerticesWithNumericalComparator(Graph<Node, Edge> graph,
			String key, Double value, int operator) {
		HashSet<Node> nodes = new HashSet<Node>();
		for (Node n : graph.getVertices()) {
			if (compare(n.attributes.get(key), value, operator)) {
				nodes.add(n);
			}
		}
		return nodes;
	}
	
	public static HashSet<Edge> findEdgesWithNumericalComparator(Graph<Node, Edge> graph,
			String key, Double value, int operator) {
		HashSet<Edge> edges = new HashSet<Edge>();
		for (Edge e : graph.getEdges()) {
			if (compare(e.attributes.get(key), value, operator)) {
				edges.add(e);
			}
		}
		return edges;
	}
	
	private static HashSet<Node> findVertices(Graph<Node, Edge> graph,
			MultiValuesHashMap<String, Node> namesToNodes,
			HashMap<String, HashSet<String>> attributes, boolean member) {
		HashSet<Node> nodes = new HashSet<Node>(graph.getVertices());
		for (String key : attributes.keySet()) {
			HashSet<String> values = attributes.get(key);
			HashSet<Node> found = new HashSet<Node>();
			if (key.equals("name")) {
				for (String name : namesToNodes.keySet()) {
					if (matches(name, values, member)) {
						found.addAll(namesToNodes.get(name));
					}
				}
			} else {
				for (Node n : graph.getVertices()) {
					if (matches(n.attributes.get(key), values, member)) {
						found.add(n);
					}
				}
			}
			nodes.retainAll(found);
		}
		return nodes;
	}
	
	private static HashSet<Edge> findEdges(Graph<Node, Edge> graph,
			HashMap<String, HashSet<String>> attributes, boolean member) {
		HashSet<Edge> edges = new HashSet<Edge>(graph.getEdges());
		for (String key : attributes.keySet()) {
			HashSet<String> values = attributes.get(key);
			HashSet<Edge> found = new HashSet<Edge>();
			for (Edge e : graph.getEdges()) {
				if (matches(e.attributes.get(key), values, member)) {
					found.add(e);
				}
			}
			edges.retainAll(found);
		}
		return edges;
	}
	
	/**
	 * True when the attribute equals, or with member contains, one of the values. A missing
	 * attribute matches nothing.
	 */
	private static boolean matches(String attribute, HashSet<String> values, boolean member) {
		if (attribute == null) {
			return false;
		}
		for (String v : values) {
			if (member ? attribute.contains(v) : attribute.equals(v)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An attribute that is missing or not a number does not match.
	 */
	private static boolean compare(String attribute, Double value, int operator) {
		if (attribute == null) {
			return false;
		}
		double number;
		try {
			number = Double.parseDouble(attribute.trim());
		} catch (NumberFormatException e) {
			return false;
		}
		switch (operator) {
		case 11:
			return number > value;
		case 12:
			return number >= value;
		case 13:
			return number == value;
		case 14:
			return number <= value;
		case 15:
			return number < value;
		case 16:
			return number != value;
		default:
			return false;
		}
	}
}
