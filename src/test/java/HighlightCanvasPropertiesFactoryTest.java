/*
 * JUnit tests that feed script lines to a HighlightCanvasPropertiesFactory over a fixed graph,
 * then check the properties it assigns and the line indices it reports. buildGraph runs before
 * each test, so every test starts with a fresh graph, name index and factory. Within a test, each
 * validate call is expected to discard the results of the previous one. nodesSelectedBy and
 * edgesSelectedBy append a marker setting to a query and read back which elements received it.
 * They return the result as a sorted string for easy comparison.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Nodes a, b, c, d and two nodes named x; edges a->b, b->c, a->c and c->d.
 */
public class HighlightCanvasPropertiesFactoryTest {
	private Graph<Node, Edge> graph;
	private MultiValuesHashMap<String, Node> namesToNodes;
	private HighlightCanvasPropertiesFactory factory;
	private HashMap<Integer, HashSet<Integer>> result;
	
	@BeforeEach
	public void buildGraph() {
		graph = new DirectedSparseMultigraph<Node, Edge>();
		namesToNodes = new MultiValuesHashMap<String, Node>();
		// Scores are a 5, b 1 and c 3; the first x holds the text "high", and the other nodes have
		// no score.
		node("a", "gene", "kinase", "5");
		node("b", "protein", "phosphatase", "1");
		node("c", "gene", "kinesin", "3");
		node("d", null, null, null);
		// The two nodes named x share one name-index entry, so a single name selects both of them.
		node("x", null, null, "high");
		node("x", null, null, null);
		edge("a", "b", "1", "act");
		edge("b", "c", "2", "inh");
		edge("a", "c", "3", "act");
		edge("c", "d", "0.5", "inh");
		// The palette is fresh for each factory, so automatic colors start at index 0.
		factory = new HighlightCanvasPropertiesFactory(graph, namesToNodes, new MyColorPalette());
	}
	
	private void node(String name, String type, String tag, String score) {
		Node n = new Node(name);
		String[] keys = {"type", "tag", "score"};
		String[] values = {type, tag, score};
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				n.attributes.put(keys[i], values[i]);
			}
		}
		graph.addVertex(n);
		namesToNodes.put(name, n);
	}
	
	private void edge(String from, String to, String w, String kind) {
		Edge e = new Edge();
		e.attributes.put("w", w);
		e.attributes.put("kind", kind);
		// Each endpoint is the first node stored under its name; edges are only built between the
		// unique names a to d.
		graph.addEdge(e, namesToNodes.get(from).iterator().next(), namesToNodes.get(to).iterator().next());
	}
	
	private void validate(String... lines) {
		// The result is kept so that syntaxErrors and notFound read the outcome of the latest
		// call.
		result = factory.validate(lines);
	}
	
	private HashSet<Integer> syntaxErrors() {
		return result.get(HighlightCanvasPropertiesFactory.SYNTAX_ERROR);
	}
	
	private HashSet<Integer> notFound() {
		return result.get(HighlightCanvasPropertiesFactory.OBJECT_NOT_FOUND);
	}
	
	private HighlightCanvasProperties node(String name) {
		// For "x" either node may come back, so tests only read properties that both x nodes
		// share.
		return factory.getNodesHighlightCanvasProperties().get(namesToNodes.get(name).iterator().next());
	}
	
	private HighlightCanvasProperties edge(String from, String to) {
		return factory.getEdgesHighlightCanvasProperties().get(graph.findEdge(
				namesToNodes.get(from).iterator().next(), namesToNodes.get(to).iterator().next()));
	}
	
	/**
	 * Names of the nodes that the query gives size=1, sorted.
	 */
	private String nodesSelectedBy(String query) {
		validate(query + " [size=1]");
		ArrayList<String> names = new ArrayList<String>();
		for (Map.Entry<Node, HighlightCanvasProperties> entry : 
				factory.getNodesHighlightCanvasProperties().entrySet()) {
			// Calling equals on the constant handles an entry whose size is null without throwing.
			if (Integer.valueOf(1).equals(entry.getValue().size)) {
				names.add(entry.getKey().name);
			}
		}
		Collections.sort(names);
		return names.toString();
	}
	
	/**
	 * The edges, as from-to, that the query gives thickness=1, sorted.
	 */
	private String edgesSelectedBy(String query) {
		validate(query + " [thickness=1]");
		ArrayList<String> names = new ArrayList<String>();
		for (Map.Entry<Edge, HighlightCanvasProperties> entry : 
				factory.getEdgesHighlightCanvasProperties().entrySet()) {
			if (Integer.valueOf(1).equals(entry.getValue().thickness)) {
				names.add(graph.getSource(entry.getKey()).name + "-" + graph.getDest(entry.getKey()).name);
			}
		}
		Collections.sort(names);
		return names.toString();
	}
	
	@Test
	public void mainPrintsHowTheExpressionPatternSplitsItsSampleLine() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			// The expected output splits the sample line into the selector "cba abc " and the text
			// between the brackets, with the trailing comment dropped.
			HighlightCanvasPropertiesFactory.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		assertEquals("true" + n + "2" + n
				+ "cba abc [thickness=3;rgb=(10,20,30);show=yes] # comments\n" + n
				+ "cba abc " + n + "thickness=3;rgb=(10,20,30);show=yes" + n, bytes.toString());
	}
	
	@Test
	public void oneNameSelectsItsNodes() {
		assertEquals("[a]", nodesSelectedBy("a"));
		// Names act as patterns: ".*" selects all six nodes, with x counted twice.
		assertEquals("[a, b, c, d, x, x]", nodesSelectedBy(".*"));
		assertEquals("[x, x]", nodesSelectedBy("x"));
		assertTrue(notFound().isEmpty());
		assertEquals("[]", nodesSelectedBy("nosuch"));
		// A query that selects nothing reports its own line index, 0 here, as not found.
		assertEquals(Collections.singleton(0), notFound());
	}
	
	@Test
	public void twoAndThreeNamesSelectEdgesAndTwoStepPaths() {
		assertEquals("[a-b]", edgesSelectedBy("a b"));
		assertEquals("[a-b, a-c]", edgesSelectedBy("a .*"));
		assertEquals("[a-c, b-c]", edgesSelectedBy(".* c"));
		// Three names select the two edges of a path a->b->c; the direct edge a->c is not part of
		// the result.
		assertEquals("[a-b, b-c]", edgesSelectedBy("a b c"));
		assertEquals("[a-b, b-c]", edgesSelectedBy("a .* c"));
		assertTrue(notFound().isEmpty());
		// Direction matters, and a path is all-or-nothing: "a b nosuch" is not found even though
		// a->b exists, and the next assertion checks that no line set anything.
		validate("b a", "a nosuch", "a b nosuch", "d .* a");
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), notFound());
		assertTrue(factory.getEdgesHighlightCanvasProperties().isEmpty());
	}
	
	@Test
	public void nQueriesSelectNodesByTheirClauses() {
		assertEquals("[a, c]", nodesSelectedBy("n(type=gene)"));
		assertEquals("[a, b, c]", nodesSelectedBy("n(type=gene,protein)"));
		assertEquals("[c]", nodesSelectedBy("n(type=gene, tag=kinesin)"));
		assertEquals("[a, c]", nodesSelectedBy("n(tag~kin)"));
		// "~" tests containment and "!" negates an item, so c's "kinesin" passes while a's
		// "kinase" fails because it contains "ase".
		assertEquals("[c]", nodesSelectedBy("n(tag~kin,!ase)"));
		assertEquals("[x, x]", nodesSelectedBy("n(name=x)"));
		// The edges with w>1 are b->c and a->c: e1 yields their shared destination c, and e2
		// yields their sources a and b.
		assertEquals("[c]", nodesSelectedBy("n(e1(w>1))"));
		assertEquals("[a, b]", nodesSelectedBy("n(e2(w>1))"));
		assertEquals("[b, c, d]", nodesSelectedBy("n(e(kind=inh))"));
		assertEquals("[b]", nodesSelectedBy("n(e1(kind=act,w>=1,w<=2))"));
		// Negation also includes nodes that have no type attribute at all: d and both x nodes.
		assertEquals("[b, d, x, x]", nodesSelectedBy("!n(type=gene)"));
		assertTrue(syntaxErrors().isEmpty());
		assertTrue(notFound().isEmpty());
		assertEquals("[]", nodesSelectedBy("n(nosuch=1)"));
		assertEquals(Collections.singleton(0), notFound());
	}
	
	@Test
	public void eQueriesSelectEdgesByTheirClauses() {
		assertEquals("[a-c, b-c]", edgesSelectedBy("e(w>=2)"));
		assertEquals("[a-b, a-c]", edgesSelectedBy("e(kind=act)"));
		assertEquals("[b-c, c-d]", edgesSelectedBy("e(kind~in,!act)"));
		// Inside e(), n1 tests the source and n2 the destination; for example, n1(name=a) selects
		// a->b and a->c.
		assertEquals("[a-b, a-c]", edgesSelectedBy("e(n1(name=a))"));
		assertEquals("[a-c, b-c]", edgesSelectedBy("e(n2(name=c))"));
		assertEquals("[a-c, b-c, c-d]", edgesSelectedBy("e(n(name=c))"));
		// Sources with type gene give a->b (w=1), a->c (w=3) and c->d (w=0.5), and only a->c
		// passes w>1.
		assertEquals("[a-c]", edgesSelectedBy("e(n1(type=gene),w>1)"));
		assertEquals("[c-d]", edgesSelectedBy("e(n1(type=gene,tag~kin,name=c))"));
		assertEquals("[b-c, c-d]", edgesSelectedBy("!e(kind=act)"));
		assertTrue(notFound().isEmpty());
		assertEquals("[]", edgesSelectedBy("e(n1(name=d))"));
		assertEquals(Collections.singleton(0), notFound());
	}
	
	@Test
	public void numericalComparisonsUseEachOperatorAndSkipMissingOrTextValues() {
		assertEquals("[a]", nodesSelectedBy("n(score>3)"));
		assertEquals("[a, c]", nodesSelectedBy("n(score>=3)"));
		assertEquals("[c]", nodesSelectedBy("n(score==3)"));
		assertEquals("[b, c]", nodesSelectedBy("n(score<=3)"));
		assertEquals("[b]", nodesSelectedBy("n(score<3)"));
		// Missing and non-numeric scores never match, not even for "!=", so neither x nor d
		// appears.
		assertEquals("[a, b]", nodesSelectedBy("n(score!=3)"));
		assertEquals("[a-b, c-d]", edgesSelectedBy("e(w<2)"));
		assertEquals("[a-b, a-c, c-d]", edgesSelectedBy("e(w!=2)"));
	}
	
	@Test
	public void bracketSettingsLandOnTheTargetsAndABadValueAppliesNothing() {
		// show=no clears visible, opacity=40 becomes 0.4, a bare autonode means true and label=n
		// means false; rgb=1 is a palette index, and darker or brighter modifies the rgb set
		// earlier on the same line.
		validate("a [thickness=3;size=4;rgb=(1,2,3);show=no;depth=-2;opacity=40;autonode;label=n]",
				"b [rgb=1]", "c [color=blue]", "d [rgb=(200,0,0);rgb=darker]",
				"x [rgb=(100,0,0);rgb=brighter]");
		HighlightCanvasProperties a = node("a");
		assertEquals(Integer.valueOf(3), a.thickness);
		assertEquals(Integer.valueOf(4), a.size);
		assertEquals(new Color(1, 2, 3), a.rgb);
		assertFalse(a.visible);
		assertEquals(Integer.valueOf(-2), a.depth);
		assertEquals(0.4f, a.opacity, 1e-6);
		assertTrue(a.autonode);
		assertFalse(a.label);
		assertEquals(new MyColorPalette().getColor(1), node("b").rgb);
		assertEquals(Color.BLUE, node("c").rgb);
		assertTrue(node("d").rgb.getRed() < 200);
		assertTrue(node("x").rgb.getRed() > 100);
		assertTrue(syntaxErrors().isEmpty());
		
		// Each line holds one bad value, and the whole line is rejected; size=2 is lost together
		// with opacity=150.
		validate("a [size=2;opacity=150]", "a [thickness=x]", "a [rgb=(300,0,0)]", "a [rgb=99]",
				"a [rgb=nocolour]", "a [show=maybe]", "a [depth=deep]", "a [foo=1]");
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7)),
				syntaxErrors());
		assertTrue(factory.getNodesHighlightCanvasProperties().isEmpty());
	}
	
	@Test
	public void defaultsClearAndLayering() {
		// A bracket with no selector sets defaults for later lines only: a gets no depth, and c
		// combines the default size with its own depth. b's priority 3 is the index of the last
		// line that touched it.
		validate("a [size=1]", "[size=2;depth=1]", "b", "b [thickness=3]", "c [depth=5]");
		assertEquals(Integer.valueOf(1), node("a").size);
		assertNull(node("a").depth);
		assertEquals(Integer.valueOf(2), node("b").size);
		assertEquals(Integer.valueOf(3), node("b").thickness);
		assertEquals(3, node("b").priority);
		assertEquals(Integer.valueOf(2), node("c").size);
		assertEquals(Integer.valueOf(5), node("c").depth);
		
		// The test expects the following: settings made before clear survive, while after clear,
		// elements that are not shown again stay hidden. autonode also shows an edge's end nodes
		// (b, c, d), but autonode=no leaves a hidden.
		validate(".* [size=1]", "a [size=2]", "clear", "a b [show;autonode=no]",
				"e(kind=inh) [show;autonode]");
		assertEquals(Integer.valueOf(1), node("c").size);
		assertEquals(Integer.valueOf(2), node("a").size);
		assertFalse(node("a").visible);
		assertFalse(node("x").visible);
		assertTrue(node("b").visible);
		assertTrue(node("c").visible);
		assertTrue(node("d").visible);
		assertTrue(edge("a", "b").visible);
		assertFalse(edge("a", "c").visible);
		assertTrue(edge("c", "d").visible);
	}
	
	@Test
	public void linesWithoutABracketAutoColourOnePaletteColourALine() {
		MyColorPalette palette = new MyColorPalette();
		// Each line without a bracket takes the next palette color for everything it selects;
		// lines with a bracket, including "d [show=no]", use no color and leave rgb unset.
		validate("a", "b", "e(kind=inh)", "e(kind=act) [size=1]", "n(type=gene) [size=1]",
				"b c [size=1]", "d [show=no]");
		assertEquals(palette.getColor(0), node("a").rgb);
		assertEquals(palette.getColor(1), node("b").rgb);
		assertEquals(palette.getColor(2), edge("b", "c").rgb);
		assertEquals(palette.getColor(2), edge("c", "d").rgb);
		assertNull(edge("a", "b").rgb);
		assertNull(node("c").rgb);
		assertNull(node("d").rgb);
	}
	
	@Test
	public void commentsAndBlankLinesAreSkippedAndBadFormsAreSyntaxErrors() {
		// Comments and blank lines are skipped. Errors come from an unknown function, n1 used as a
		// top-level query, a clause without an operator, two operators, and an empty item in a
		// value list. A trailing "# note" is accepted, and its line index, 8, becomes the
		// priority.
		validate("# a [size=1]", "", "   ", "a ]", "x(y)", "n1(type=gene)", "n(foo)", "e(w=1=2)",
				"a [size=1] # note", "n(tag~kin,,ase)", "e(kind~act, ,inh)");
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 4, 5, 6, 7, 9, 10)), syntaxErrors());
		assertTrue(notFound().isEmpty());
		assertEquals(Integer.valueOf(1), node("a").size);
		assertEquals(8, node("a").priority);
	}
}
