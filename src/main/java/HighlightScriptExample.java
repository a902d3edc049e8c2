/*
 * Builds a four-node directed multigraph with typed, tagged nodes and weighted, kinded edges, then
 * reads all of standard input as script lines. It hands those lines to a
 * HighlightCanvasPropertiesFactory built over the graph, the name index and a fresh palette. It
 * prints the two sets of line indices that validate returns under SYNTAX_ERROR and
 * OBJECT_NOT_FOUND. Last, it prints one line for each node and edge that received properties, in
 * creation order.
 */
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Runs a highlight script from standard input on a small graph and prints the bad lines and the
 * properties of each node and edge.
 */
public class HighlightScriptExample {
	public static void main(String[] args) throws IOException {
		Graph<Node, Edge> graph = new DirectedSparseMultigraph<Node, Edge>();
		MultiValuesHashMap<String, Node> namesToNodes = new MultiValuesHashMap<String, Node>();
		String[][] nodeAttributes = {
				{"a", "gene", "kinase"}, {"b", "protein", "phosphatase"},
				{"c", "gene", "kinesin"}, {"d", "metabolite", null}};
		ArrayList<Node> nodes = new ArrayList<Node>();
		for (String[] attributes : nodeAttributes) {
			Node n = new Node(attributes[0]);
			n.attributes.put("type", attributes[1]);
			// Node d gets no "tag" entry at all, so a query on tag never matches it, because a
			// missing attribute matches nothing.
			if (attributes[2] != null) {
				n.attributes.put("tag", attributes[2]);
			}
			graph.addVertex(n);
			// The name index must be filled in step with the graph, since a query on the key
			// "name" looks nodes up there and not in the graph.
			namesToNodes.put(n.name, n);
			nodes.add(n);
		}
		// source, destination, w, kind
		String[][] edgeAttributes = {
				{"0", "1", "1", "act"}, {"1", "2", "2", "inh"},
				{"0", "2", "3", "act"}, {"2", "3", "0.5", "inh"}};
		ArrayList<Edge> edges = new ArrayList<Edge>();
		for (String[] attributes : edgeAttributes) {
			Edge e = new Edge();
			e.attributes.put("w", attributes[2]);
			e.attributes.put("kind", attributes[3]);
			// The first two columns are indices into nodes, so the row {"0", "2", ...} joins a to
			// c; a non-numeric index makes Integer.parseInt throw.
			graph.addEdge(e, nodes.get(Integer.parseInt(attributes[0])),
					nodes.get(Integer.parseInt(attributes[1])));
			edges.add(e);
		}
		
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Lines keep their input order, so a reported number is a position in this array, counted
		// from 0.
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		
		HighlightCanvasPropertiesFactory factory = 
			new HighlightCanvasPropertiesFactory(graph, namesToNodes, new MyColorPalette());
		HashMap<Integer, HashSet<Integer>> lineNumbers = 
			factory.validate(lines.toArray(new String[0]));
		System.out.println("SYNTAX_ERROR: " + 
				lineNumbers.get(HighlightCanvasPropertiesFactory.SYNTAX_ERROR));
		System.out.println("OBJECT_NOT_FOUND: " + 
				lineNumbers.get(HighlightCanvasPropertiesFactory.OBJECT_NOT_FOUND));
		for (Node n : nodes) {
			// get returns null for a node the script never touched, and print then writes nothing
			// for it.
			print("node " + n.name, factory.getNodesHighlightCanvasProperties().get(n));
		}
		for (Edge e : edges) {
			print("edge " + graph.getSource(e).name + "->" + graph.getDest(e).name,
					factory.getEdgesHighlightCanvasProperties().get(e));
		}
	}
	
	private static void print(String name, HighlightCanvasProperties p) {
		if (p == null) {
			return;
		}
		String s = name + ":";
		if (p.rgb != null) {
			// Only the red, green and blue components are printed; alpha is left out.
			s += " rgb=(" + p.rgb.getRed() + "," + p.rgb.getGreen() + "," + p.rgb.getBlue() + ")";
		}
		s += p.thickness != null ? " thickness=" + p.thickness : "";
		s += p.size != null ? " size=" + p.size : "";
		s += p.visible != null ? " visible=" + p.visible : "";
		s += p.depth != null ? " depth=" + p.depth : "";
		// Opacity is held as a fraction, so a script setting opacity=40 prints as 0.4.
		s += p.opacity != null ? " opacity=" + p.opacity : "";
		s += p.autonode != null ? " autonode=" + p.autonode : "";
		s += p.label != null ? " label=" + p.label : "";
		System.out.println(s + " priority=" + p.priority);
	}
}
