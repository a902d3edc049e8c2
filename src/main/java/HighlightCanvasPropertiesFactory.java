/*
 * Reads a line-based highlight script and, for a JUNG graph, builds a map of highlight properties
 * for each node and each edge. validate handles the lines in order. Empty and '#' lines are
 * skipped, a "clear" line hides everything, and any other line is split into an optional query and
 * an optional bracketed list of ';'-separated settings. Settings are laid over a running set of
 * defaults, which is replaced by lines that have settings but no query. A query picks targets by
 * one to three node names, or by n(...)/e(...) filters that findNodes and findEdges evaluate by
 * calling each other. Properties from later lines are cloned and merged over earlier ones, and
 * validate returns the indexes of lines with syntax errors and of lines whose query found nothing.
 */
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.util.EdgeType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighlightCanvasPropertiesFactory {
	/**
	 * Spliced as a regex fragment into several patterns below, so changing it changes the comment
	 * marker for all of them; a regex metacharacter here would need escaping.
	 */
	private static final String COMMENT_REGEX = "#";

	/**
	 * Matches a whole line whose first non-space character is '#'. validate tests it before
	 * expression_pattern, so such a line is skipped with no effect on defaults.
	 */
	private static final Pattern comment_line_pattern = Pattern
			.compile("\\s*"+COMMENT_REGEX+".*\\s*");
	
	// The expression has two groups: (Query String) [Highlight String]
	// Comments are ignored
	private static final Pattern expression_pattern = Pattern
			.compile("\\s*([^"+COMMENT_REGEX+"\\[\\]]+)?\\s*" +
					"(?:\\[\\s*([^\\[\\]"+COMMENT_REGEX+"]*)\\s*\\])?\\s*" +
					"(?:"+COMMENT_REGEX+".*)?\\s*");

	/**
	 * Up to three whitespace-separated tokens, none containing '=', '#', brackets, parentheses or
	 * whitespace. Each group is optional, so "A B C" gives groups A, B and C, and "A" gives A,
	 * null, null. A query such as "n(x=1)" fails here because of its parentheses, so validate
	 * sends it to the n(...)/e(...) branch instead.
	 */
	private static final Pattern three_node_names_pattern = Pattern
			.compile("\\s*([^=#\\[\\]\\(\\)\\s]+)?(?:\\s+([^=#\\[\\]\\(\\)\\s]+))?" +
					"(?:\\s+([^=#\\[\\]\\(\\)\\s]+))?\\s*");

	/**
	 * The whole line must be the word "clear" in any case with nothing else. It is tested before
	 * expression_pattern, which would otherwise read "clear" as a node name.
	 */
	private static final Pattern clear_pattern = Pattern.compile("\\s*clear\\s*", 
			Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 is greedy ".*" and so keeps any trailing whitespace; the value patterns it is
	 * checked against allow surrounding whitespace for that reason.
	 */
	private static final Pattern assign_thickness_pattern = Pattern.compile(
			"\\s*(?:thickness|width)\\s*=\\s*(.*)\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * Alias pair for node size; the value must be a non-negative integer.
	 */
	private static final Pattern assign_size_pattern = Pattern.compile(
			"\\s*(?:size|radius)\\s*=\\s*(.*)\\s*", Pattern.CASE_INSENSITIVE);

	// For color descriptions
	private static final Pattern assign_rgb_pattern = Pattern
			.compile("\\s*(?:rgb|color)\\s*=\\s*(.*)\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * The "=value" part is optional, so a bare "show" yields a null group 1, which validate treats
	 * as visible.
	 */
	private static final Pattern assign_visibility_pattern = Pattern.compile(
			"\\s*(?:show|visible|appear)\\s*(?:=\\s*(.*))?\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * Four aliases for the drawing layer; the value may be signed, e.g. "z=-2".
	 */
	private static final Pattern assign_depth_pattern = Pattern.compile(
			"\\s*(?:depth|level|layer|z)\\s*=\\s*(.*)\\s*", Pattern.CASE_INSENSITIVE);
	
	/**
	 * The value is an integer percentage, checked against 0..100 in validate.
	 */
	private static final Pattern assign_opacity_pattern = Pattern
			.compile("\\s*opacity\\s*=\\s*(.*)\\s*", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Like the visibility pattern, a bare "autonode" leaves group 1 null and means true.
	 */
	private static final Pattern assign_autonode_pattern = Pattern
			.compile("\\s*autonode\\s*(?:=\\s*(.*))?\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * A bare "label" means true; "label=no" turns labels off.
	 */
	private static final Pattern assign_label_pattern = Pattern
			.compile("\\s*label\\s*(?:=\\s*(.*))?\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * Allows one leading sign, e.g. "-3" or "+7", used for depth and opacity.
	 */
	private static final Pattern integer_pattern = Pattern.compile("\\s*([+-]?\\d+)\\s*");

	/**
	 * Digits only, so "-1" is rejected by the regex. A very long digit run still matches, and the
	 * resulting parseInt overflow is caught by the callers as a syntax error.
	 */
	private static final Pattern non_negative_int_pattern = Pattern.compile("\\s*(\\d+)\\s*");

	/**
	 * Accepts y, yes, n, no, t, true, f and false in any case ("no?" covers both "n" and "no");
	 * isAffirmative then maps only the y and t forms to true.
	 */
	private static final Pattern yes_no_pattern = Pattern.compile(
			"\\s*(y(?:es)?|no?|t(?:rue)?|f(?:alse)?)\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * Adjusts the colour already chosen for the line instead of naming a new one.
	 */
	private static final Pattern darker_brighter_pattern = Pattern.compile(
			"\\s*(darker|brighter)\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * Three components of one to three digits each, so "(300,0,0)" passes the regex; the
	 * java.awt.Color constructor then rejects values above 255 and validate catches that.
	 */
	private static final Pattern rgb_val_pattern = Pattern
			.compile("\\s*\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)\\s*");
	
	/**
	 * Group 1 is an optional '!' that inverts the result, group 2 an optional 1 or 2, and group 3
	 * the inner filter. For example "!n1(a=b)" gives "!", "1" and "a=b". The inner group excludes
	 * only '#' and brackets, so nested parentheses such as "n(e(w>1))" stay inside it.
	 */
	private static final Pattern node_pattern = Pattern
			.compile("\\s*(!)?n([12])?\\(\\s*([^#\\[\\]]*)\\s*\\)\\s*");
	
	/**
	 * Same shape as node_pattern with 'e'. For a nested e1(...) or e2(...), findNodes takes the
	 * destination or source side of the matched edges.
	 */
	private static final Pattern edge_pattern = Pattern
			.compile("\\s*(!)?e([12])?\\(\\s*([^#\\[\\]]*)\\s*\\)\\s*");
	
	
	/**
	 * Read by every query. The factory never adds or removes nodes or edges.
	 */
	private Graph<Node, Edge> graph = null;
	/**
	 * One name can map to several nodes. It is used for direct name lookups in validate and is
	 * passed to GraphUtils for attribute matching on nodes.
	 */
	private MultiValuesHashMap<String, Node> namesToNodesHashMap = null;
	/**
	 * Rebuilt from scratch at the start of each validate call and still null before the first one.
	 * Entries may share one properties object, which is why updates clone first.
	 */
	private HashMap<Node, HighlightCanvasProperties> nodesHighlightCanvasProperties = null;
	private HashMap<Edge, HighlightCanvasProperties> edgesHighlightCanvasProperties = null;
	/**
	 * Source of colours for autoColor, for palette-index settings such as "rgb=2", and for
	 * darker/brighter when no colour is set yet.
	 */
	private MyColorPalette palette = null;
	
	/**
	 * Keys of the map returned by validate; each maps to the set of line indexes in that category.
	 */
	public static final int SYNTAX_ERROR = 111;
	public static final int OBJECT_NOT_FOUND = 222;
	
	/**
	 * Only stores the references. The property maps stay null until validate runs.
	 */
	public HighlightCanvasPropertiesFactory(Graph<Node, Edge> graph, 
			MultiValuesHashMap<String, Node> namesToNodesHashMap,
			MyColorPalette palette) {
		this.graph = graph;
		this.namesToNodesHashMap = namesToNodesHashMap;
		this.palette = palette;
	}
	
	/**
	 * Callers pass only text already matched by yes_no_pattern, so every other accepted spelling
	 * (n, no, f, false) results in false.
	 */
	private boolean isAffirmative(String query) {
		return query.equalsIgnoreCase("yes") || query.equalsIgnoreCase("y")
				|| query.equalsIgnoreCase("true") || query.equalsIgnoreCase("t");
	}

	/**
	 * Only round parentheses are counted; the stack holds positions, but only its size matters.
	 * ")(" fails on the first character because nothing is open, "((a)" ends with one open entry
	 * and fails, and "" passes.
	 */
	private boolean areBracketsClosedProperly(String query) {
		Stack<Integer> indexes = new Stack<Integer>();
		char[] char_arr = query.toCharArray();
		for (int i = 0; i < char_arr.length; i++) {
			char c = char_arr[i];
			if (c == '(') {
				indexes.push(i);
			} else if (c == ')') {
				try {
					indexes.pop();
				} catch (EmptyStackException e) {
					return false;
				}
			}
		}
		return indexes.empty();
	}
	
	/**
	 * Thrown by findNodes and findEdges for malformed filter text. validate catches it, prints it
	 * and records the line as a syntax error.
	 */
	public class SysntaxErrorException extends Exception {
		public SysntaxErrorException(String message) {
		     super(message);
		}
	}

	/**
	 * Evaluates the inside of e(...). Comma-split pieces are regrouped into top-level clauses,
	 * each clause is turned into an edge set, and the sets are intersected. The result is null
	 * when no clause constrained anything or when a non-inverted n(...) clause matched no nodes.
	 */
	private HashSet<Edge> findEdges(String edgeInnerString) 
			throws SysntaxErrorException{
		// This plain split also cuts inside parentheses and inside value lists such as "type=a,b";
		// the loop below joins those pieces back together.
		String[] comma_separated_items = edgeInnerString.split(",");

		ArrayList<String> top_level_items = new ArrayList<String>();

		// concat collects an unbalanced parenthesised group across pieces.
		// lastGoodNonBracketedItem holds the current attribute clause plus any following bare
		// pieces, which are more values of that clause.
		String concat = "";
		String lastGoodNonBracketedItem = null;

		for (String item : comma_separated_items) {
			// An item with a parenthesis closes any pending attribute list. It then starts or
			// extends a bracketed group, and every item joins that group until the parentheses
			// balance.
			if (item.contains("(")
					|| item.contains(")")
					|| !concat.equals("")) {
				// A bracketed group ends any pending attribute clause, so that clause is emitted
				// first to keep the clauses in order.
				if (lastGoodNonBracketedItem != null) {
					top_level_items.add(lastGoodNonBracketedItem);
				}
				lastGoodNonBracketedItem = null;

				// Example: "n(a=1,b=2),c=3" splits into "n(a=1", "b=2)" and "c=3". The first piece
				// is unbalanced and starts concat. The second contains ')' and makes concat
				// "n(a=1,b=2)", which balances and is emitted. "c=3" then becomes the pending
				// clause and is emitted after the loop.
				if (concat.equals("") && areBracketsClosedProperly(item)) {
					// Already good
					top_level_items.add(item);
				} else {
					// Start or continue the concatenation.
					if (concat.equals("")) {
						concat = concat + item;
					} else {
						concat = concat + "," + item;
					}
					
					// If good, add concat into list.
					if (areBracketsClosedProperly(concat)) {
						top_level_items.add(concat);
						concat = "";
					}
				}
			} else if (item.contains("=")
					|| item.contains("~")
					|| item.contains(">")
					|| item.contains("<")) {
				// A piece with its own operator starts a new clause, so the previous clause is
				// complete and is emitted.
				if (lastGoodNonBracketedItem != null) {
					top_level_items.add(lastGoodNonBracketedItem);
				}

				// An attribute-specifying part of the expression
				lastGoodNonBracketedItem = item;
			} else {
				// Keep concatenating a list of node ids until
				// some good expression is encountered.
				if (lastGoodNonBracketedItem != null) {
					// A bare piece extends the current clause, so "name=a" followed by "b" becomes
					// "name=a,b". With no clause pending it stands alone, and later it matches no
					// branch and raises a syntax error.
					lastGoodNonBracketedItem = lastGoodNonBracketedItem + "," + item;
				} else {
					lastGoodNonBracketedItem = item;
				}
			}
		}

		// Add the concatenated node ids if there is any left
		if (lastGoodNonBracketedItem != null) {
			top_level_items.add(lastGoodNonBracketedItem);
		}

		// Values are collected per attribute key and matched in one GraphUtils call after the
		// loop. If the same key appears twice for one kind, the later put replaces the earlier
		// set.
		HashMap<String, HashSet<String>> exactAttributes = new HashMap<String, HashSet<String>>();
		HashMap<String, HashSet<String>> containAttributes = new HashMap<String, HashSet<String>>();
		HashMap<String, HashSet<String>> notContainAttributes = new HashMap<String, HashSet<String>>();

		// null means no constraint yet, which is different from an empty result; each constraint
		// either sets this set or intersects it.
		HashSet<Edge> edgeset = null;

		for (String s : top_level_items) {
			Matcher singleNodeMatcher = node_pattern.matcher(s);
			
			// A nested node filter selects the edges touching the found nodes: all incident edges
			// for n, out-edges for n1 and in-edges for n2. An empty "n()" adds no constraint at
			// all.
			if (singleNodeMatcher.matches()) {
				boolean inverse = singleNodeMatcher.group(1) != null;
				String nodeType = singleNodeMatcher.group(2);
				String nodeAttributes = singleNodeMatcher.group(3);
				
				if (nodeAttributes != null && nodeAttributes.length() > 0) {
					Collection<Node> nodes = findNodes(nodeAttributes);
					if (nodes != null && !nodes.isEmpty()) {
						HashSet<Edge> temp = new HashSet<Edge>();
						if (nodeType == null) {
							for (Node n : nodes) {
								temp.addAll(graph.getIncidentEdges(n));
							}
						} else if (nodeType.equals("1")){
							// Outward connections
							for (Node n : nodes) {
								temp.addAll(graph.getOutEdges(n));
							}
						} else if (nodeType.equals("2")){
							// Inward connections
							for (Node n : nodes) {
								temp.addAll(graph.getInEdges(n));
							}
						} else {
							throw new SysntaxErrorException("Incorrect syntax for " +
									"node type \"" + nodeType +
									"\" in string \"" + s +"\"!");
						}
						
						// The inversion is the complement within all graph edges, taken before
						// intersecting with the other clauses.
						if (inverse) {
							HashSet<Edge> temp2 = new HashSet<Edge>(graph.getEdges());
							temp2.removeAll(temp);
							temp = temp2;
						}
						
						if (edgeset == null) {
							edgeset = temp;
						} else {
							edgeset.retainAll(temp);
						}
					} else {
						// No matching nodes ends the whole evaluation early and ignores the
						// remaining clauses: "!n(...)" then yields every edge and plain "n(...)"
						// yields null.
						if (inverse == true) {
							return new HashSet<Edge>(graph.getEdges());
						} else {
							return null;
						}
					}
				}
			} else if (s.contains(">") || s.contains("<") 
					|| s.contains("==") || s.contains("!=")) {
				// numerical comparison
				int operator = -1;
				// The operator codes go to GraphUtils as 11 '>', 12 '>=', 13 '==', 14 '<=', 15 '<'
				// and 16 '!='. Two-character forms are tested before '>' and '<', so "w>=2.5" gets
				// code 12 and splits into "w" and "2.5" instead of being cut at '>'.
				String comparator = null;
				String key = null;
				Double value = null; 
				if (s.contains(">=")) {
					operator = 12;
					comparator = ">=";
				} else if (s.contains("==")) {
					operator = 13;
					comparator = "==";
				} else if (s.contains("<=")) {
					operator = 14;
					comparator = "<=";
				} else if (s.contains(">")) {
					operator = 11;
					comparator = ">";
				} else if (s.contains("!=")) {
					operator = 16;
					comparator = "!=";
				} else if (s.contains("<")) {
					operator = 15;
					comparator = "<";
				} else {
					System.out.println("Unknown operator:" + s);
				}
				
				// split takes a regex, but these operator strings have no special meaning there
				// and so split literally. A trailing empty part is dropped, so "w>" gives one
				// item.
				String[] items = s.split(comparator);
				// A clause with a second operator or no value is only reported on standard output
				// and adds no constraint; it does not count as a syntax error.
				if (items.length != 2) {
					System.out.println("Must have only one operator in regex:" + s);
				} else {
					key = items[0].trim();
					try {
						// A non-numeric value such as "w>abc" prints the parse message and drops
						// this clause, and evaluation continues.
						value = Double.parseDouble(items[1].trim());
						HashSet<Edge> temp = 
								GraphUtils.findEdgesWithNumericalComparator(graph, key, value, operator);
						if (edgeset == null) {
							edgeset = temp;
						} else {
							edgeset.retainAll(temp);
						}
					} catch (NumberFormatException e) {
						System.out.println(e.getMessage());
					}
				}
			} else if (s.contains("=")) {
				// Example: after regrouping, "type=a,b" gives key "type" with values {a, b}. "k="
				// or "a=b=c" does not split into exactly two parts and is a syntax error.
				String[] items = s.split("=");
				if (items.length == 2) {
					HashSet<String> set = new HashSet<String>();
					String[] values = items[1].split(",");
					for (String v : values) {
						set.add(v.trim());
					}
					exactAttributes.put(items[0].trim(), set);
				} else {
					throw new SysntaxErrorException("Incorrect syntax for " +
							"'=' in \"" + s +"\"!");
				}
			} else if (s.contains("~")) {
				// Values prefixed with '!' are exclusions, so "tag~x,!y" requires a tag containing
				// x and rejects edges whose tag contains y.
				String[] items = s.split("~");
				if (items.length == 2) {
					HashSet<String> plus_set = new HashSet<String>();
					HashSet<String> minus_set = new HashSet<String>();
					String[] values = items[1].split(",");
					for (String v : values) {
						v = v.trim();
						// Raised by an empty value between commas, e.g. "tag~a,,b"; a single
						// trailing comma is dropped by split and is accepted.
						if (v.length() == 0) {
							throw new SysntaxErrorException("Empty value in \"" + s +"\"!");
						}
						if (v.charAt(0) == '!') {
							minus_set.add(v.substring(1));
						} else {
							plus_set.add(v);
						}
					}
					if (!plus_set.isEmpty()) {
						containAttributes.put(items[0].trim(), plus_set);
					}
					if (!minus_set.isEmpty()) {
						notContainAttributes.put(items[0].trim(), minus_set);
					}
				} else {
					throw new SysntaxErrorException("Incorrect syntax for " +
							"'~' in \"" + s +"\"!");
				}
			} else {
				throw new SysntaxErrorException("Incorrect syntax in \"" + s +"\"!");
			}
		}
		
		// The attribute maps are applied only after every clause has been read, so all exact-match
		// keys are checked together in one call and the result is intersected with any earlier
		// sets.
		if (!exactAttributes.isEmpty()){
			HashSet<Edge> temp = GraphUtils.findEdgesWithExactMatch(
					graph, exactAttributes);
			if (edgeset == null) {
				edgeset = temp;
			} else {
				edgeset.retainAll(temp);
			}
		}

		if (!containAttributes.isEmpty()){
			HashSet<Edge> temp = GraphUtils.findEdgesWithMemberMatch(
					graph, containAttributes);
			if (edgeset == null) {
				edgeset = temp;
			} else {
				edgeset.retainAll(temp);
			}
		}
		// Exclusions subtract their matches. If nothing else constrained the set, they start from
		// all edges, so "tag~!x" alone gives every edge whose tag does not contain x.
		if (!notContainAttributes.isEmpty()){
			//find complement of the result
			HashSet<Edge> temp = GraphUtils.findEdgesWithMemberMatch(
					graph, notContainAttributes);
			if (edgeset == null) {
				edgeset = new HashSet<Edge>();
				edgeset.addAll(graph.getEdges());
				edgeset.removeAll(temp);
			} else {
				edgeset.removeAll(temp);
			}
		}

		return edgeset;
	}
	
	/**
	 * Mirror of findEdges for the inside of n(...). A nested e(...) clause maps matched edges to
	 * nodes, and the attribute matches also receive the name map. Null is returned under the same
	 * conditions.
	 */
	private HashSet<Node> findNodes(String nodeInnerString) 
			throws SysntaxErrorException {
		// Regrouping identical to findEdges; the two copies must change together for n(...) and
		// e(...) to accept the same syntax.
		String[] comma_separated_items = nodeInnerString.split(",");

		ArrayList<String> top_level_items = new ArrayList<String>();

		String concat = "";
		String lastGoodNonBracketedItem = null;

		for (String item : comma_separated_items) {

			if (item.contains("(")
					|| item.contains(")")
					|| !concat.equals("")) {
				if (lastGoodNonBracketedItem != null) {
					top_level_items.add(lastGoodNonBracketedItem);
				}
				lastGoodNonBracketedItem = null;

				if (concat.equals("") && areBracketsClosedProperly(item)) {
					// Already good
					top_level_items.add(item);
				} else {
					// Start or continue the concatenation.
					if (concat.equals("")) {
						concat = concat + item;
					} else {
						concat = concat + "," + item;
					}
					
					// If good, add concat into list.
					if (areBracketsClosedProperly(concat)) {
						top_level_items.add(concat);
						concat = "";
					}
				}
			} else if (item.contains("=")
					|| item.contains("~")
					|| item.contains(">")
					|| item.contains("<")) {
				if (lastGoodNonBracketedItem != null) {
					top_level_items.add(lastGoodNonBracketedItem);
				}

				// An attribute-specifying part of the expression
				lastGoodNonBracketedItem = item;
			} else {
				// Keep concatenating a list of node ids until
				// some good expression is encountered.
				if (lastGoodNonBracketedItem != null) {
					lastGoodNonBracketedItem = lastGoodNonBracketedItem + "," + item;
				} else {
					lastGoodNonBracketedItem = item;
				}
			}
		}

		// Add the concatenated node ids if there is any left
		if (lastGoodNonBracketedItem != null) {
			top_level_items.add(lastGoodNonBracketedItem);
		}

		HashMap<String, HashSet<String>> exactAttributes = new HashMap<String, HashSet<String>>();
		HashMap<String, HashSet<String>> containAttributes = new HashMap<String, HashSet<String>>();
		HashMap<String, HashSet<String>> notContainAttributes = new HashMap<String, HashSet<String>>();

		// null means unconstrained, as in findEdges; each clause sets or intersects it.
		HashSet<Node> nodeset = null;

		for (String s : top_level_items) {
			Matcher singleEdgeMatcher = edge_pattern.matcher(s);
			
			// For e1 a directed edge adds its destination and for e2 its source; an undirected
			// edge adds both endpoints in either case, and plain e always adds both.
			if (singleEdgeMatcher.matches()) {
				boolean inverse = singleEdgeMatcher.group(1) != null;
				String edgeType = singleEdgeMatcher.group(2);
				String edgeAttributes = singleEdgeMatcher.group(3);
				
				if (edgeAttributes != null && edgeAttributes.length() > 0) {
					Collection<Edge> edges = findEdges(edgeAttributes);
					if (edges != null && !edges.isEmpty()) {
						HashSet<Node> temp = new HashSet<Node>();
						if (edgeType == null) {
							for (Edge e : edges) {
								temp.addAll(graph.getIncidentVertices(e));
							}
						} else if (edgeType.equals("1")){
							// Destination
							for (Edge e : edges) {
								EdgeType edgeDirectionality = graph.getEdgeType(e);
								if (edgeDirectionality.equals(EdgeType.DIRECTED)) {
									temp.add(graph.getDest(e));
								} else if (edgeDirectionality.equals(EdgeType.UNDIRECTED)) {
									temp.addAll(graph.getIncidentVertices(e));
								}
							}
						} else if (edgeType.equals("2")){
							// Source
							for (Edge e : edges) {
								EdgeType edgeDirectionality = graph.getEdgeType(e);
								if (edgeDirectionality.equals(EdgeType.DIRECTED)) {
									temp.add(graph.getSource(e));
								} else if (edgeDirectionality.equals(EdgeType.UNDIRECTED)) {
									temp.addAll(graph.getIncidentVertices(e));
								}
							}
						} else {
							throw new SysntaxErrorException("Incorrect syntax for " +
									"edge type \"" + edgeType +
									"\" in string \"" + s +"\"!");
						}
						
						// The complement is taken within all graph vertices before intersecting
						// with the other clauses.
						if (inverse) {
							HashSet<Node> temp2 = new HashSet<Node>(graph.getVertices());
							temp2.removeAll(temp);
							temp = temp2;
						}
						
						if (nodeset == null) {
							nodeset = temp;
						} else {
							nodeset.retainAll(temp);
						}
					} else {
						// Same early exit as findEdges: an inverted nested filter with no edges
						// yields all nodes, and a plain one yields null.
						if (inverse == true) {
							return new HashSet<Node>(graph.getVertices());
						} else {
							return null;
						}
					}
				}
			} else if (s.contains(">") || s.contains("<") 
					|| s.contains("==") || s.contains("!=")) {
				// numerical comparison
				int operator = -1;
				String comparator = null;
				String key = null;
				Double value = null; 
				// Same codes as findEdges; '>=', '==' and '<=' are tested before the one-character
				// operators so that "x>=1" is not split at '>'.
				if (s.contains(">=")) {
					operator = 12;
					comparator = ">=";
				} else if (s.contains("==")) {
					operator = 13;
					comparator = "==";
				} else if (s.contains("<=")) {
					operator = 14;
					comparator = "<=";
				} else if (s.contains(">")) {
					operator = 11;
					comparator = ">";
				} else if (s.contains("<")) {
					operator = 15;
					comparator = "<";
				} else if (s.contains("!=")) {
					operator = 16;
					comparator = "!=";
				} else {
					System.out.println("Unknown operator:" + s);
				}
				
				String[] items = s.split(comparator);
				if (items.length != 2) {
					System.out.println("Must have only one operator in regex:" + s);
				} else {
					key = items[0].trim();
					try {
						value = Double.parseDouble(items[1].trim());
						HashSet<Node> temp = 
								GraphUtils.findVerticesWithNumericalComparator(graph, key, value, operator);
						if (nodeset == null) {
							nodeset = temp;
						} else {
							nodeset.retainAll(temp);
						}
					} catch (NumberFormatException e) {
						System.out.println(e.getMessage());
					}
				}
			} else if (s.contains("=")) {
				String[] items = s.split("=");
				if (items.length == 2) {
					HashSet<String> set = new HashSet<String>();
					String[] values = items[1].split(",");
					for (String v : values) {
						set.add(v.trim());
					}
					exactAttributes.put(items[0].trim(), set);
				} else {
					throw new SysntaxErrorException("Incorrect syntax for " +
							"'=' in \"" + s +"\"!");
				}
			} else if (s.contains("~")) {
				String[] items = s.split("~");
				if (items.length == 2) {
					HashSet<String> plus_set = new HashSet<String>();
					HashSet<String> minus_set = new HashSet<String>();
					String[] values = items[1].split(",");
					for (String v : values) {
						v = v.trim();
						if (v.length() == 0) {
							throw new SysntaxErrorException("Empty value in \"" + s +"\"!");
						}
						if (v.charAt(0) == '!') {
							minus_set.add(v.substring(1));
						} else {
							plus_set.add(v);
						}
					}
					if (!plus_set.isEmpty()) {
						containAttributes.put(items[0].trim(), plus_set);
					}
					if (!minus_set.isEmpty()) {
						notContainAttributes.put(items[0].trim(), minus_set);
					}
				} else {
					throw new SysntaxErrorException("Incorrect syntax for " +
							"'~' in \"" + s +"\"!");
				}
			} else {
				throw new SysntaxErrorException("Incorrect syntax in \"" + s +"\"!");
			}
		}
		
		if (!exactAttributes.isEmpty()){
			// Unlike the edge version, node attribute matching also gets namesToNodesHashMap.
			HashSet<Node> temp = GraphUtils.findVerticesWithExactMatch(
					graph, namesToNodesHashMap, exactAttributes);
			if (nodeset == null) {
				nodeset = temp;
			} else {
				nodeset.retainAll(temp);
			}
		}

		if (!containAttributes.isEmpty()){
			HashSet<Node> temp = GraphUtils.findVerticesWithMemberMatch(
					graph, namesToNodesHashMap, containAttributes);
			if (nodeset == null) {
				nodeset = temp;
			} else {
				nodeset.retainAll(temp);
			}
		}
		// Exclusions subtract matches, starting from every vertex when no earlier clause
		// constrained the set.
		if (!notContainAttributes.isEmpty()){
			//find complement of the result
			HashSet<Node> temp = GraphUtils.findVerticesWithMemberMatch(
					graph, namesToNodesHashMap, notContainAttributes);
			if (nodeset == null) {
				nodeset = new HashSet<Node>();
				nodeset.addAll(graph.getVertices());
				nodeset.removeAll(temp);
			} else {
				nodeset.removeAll(temp);
			}
		}

		return nodeset;
	}
	
	/**
	 * One palette colour is fetched per call, even when ps is empty, and given to every object in
	 * ps that has no colour, so all targets of one line share one automatic colour.
	 */
	private void autoColor(Collection<HighlightCanvasProperties> ps) {
		Color c = palette.getNextColor();
		for (HighlightCanvasProperties p : ps) {
			if (p.rgb == null) {
				p.rgb = c; 
			}
		}
	}
	
	/**
	 * Rebuilds both property maps from the script. Each line changes only the defaults or the
	 * entries of the objects it selects, and a line that fails leaves them unchanged. The returned
	 * sets hold 0-based indexes into lines.
	 */
	public HashMap<Integer, HashSet<Integer>> validate(String[] lines) {
		HashSet<Integer> syntaxErrorLineNumbers = new HashSet<Integer>();
		HashSet<Integer> objectsNotFoundLineNumbers = new HashSet<Integer>();
		
		int numVertices = graph.getVertexCount();
		int numEdges = graph.getEdgeCount();
		
		// Initial capacity equal to the vertex or edge count with load factor 1.0, so one entry
		// per object fits without the map resizing.
		nodesHighlightCanvasProperties = 
			new HashMap<Node, HighlightCanvasProperties>(numVertices, 1.0f);
		edgesHighlightCanvasProperties = 
			new HashMap<Edge, HighlightCanvasProperties>(numEdges, 1.0f);
		
		// Running defaults. Each line's settings start from a clone of these, and lines with
		// settings but no query fold their settings into them.
		HighlightCanvasProperties currentHighlightCanvasProperties = new HighlightCanvasProperties();
		
		int numLines = lines.length;
		
		for (int i = 0; i < numLines; i++) {
			String line = lines[i];
			
			// Only a truly empty string is skipped here. A whitespace-only line matches
			// expression_pattern with both groups null and takes the no-query path below.
			if (line.length() == 0) {
				continue;
			}
			
			Matcher commentPatternMatcher = comment_line_pattern.matcher(line);
			
			if (commentPatternMatcher.matches()) {
				continue;
			}
			
			// CLEAR line
			Matcher clearPatternMatcher = clear_pattern.matcher(line);
			// Hides every node and edge. Existing entries are cloned before visible is set to
			// false, because one object may be shared by several entries. Other fields and the
			// running defaults stay as they were.
			if (clearPatternMatcher.matches()) {
				Collection<Node> vertexes = graph.getVertices();
				
				for (Node v : vertexes) {
					HighlightCanvasProperties properties = 
						nodesHighlightCanvasProperties.get(v);
						
					if (properties == null) {
						properties = new HighlightCanvasProperties();
						properties.visible = false;
						nodesHighlightCanvasProperties.put(v, properties);
					} else {
						properties = properties.clone();
						properties.visible = false;
						nodesHighlightCanvasProperties.put(v, properties);
					}
				}
				
				Collection<Edge> edges = graph.getEdges();
				
				for (Edge e : edges) {
					HighlightCanvasProperties properties = 
						edgesHighlightCanvasProperties.get(e);
						
					if (properties == null) {
						properties = new HighlightCanvasProperties();
						properties.visible = false;
						edgesHighlightCanvasProperties.put(e, properties);
					} else {
						properties = properties.clone();
						properties.visible = false;
						edgesHighlightCanvasProperties.put(e, properties);
					}
				}
				
				continue;
			}
			
			Matcher expPatternMatcher = expression_pattern.matcher(line);
			// Example: "A B [rgb=(10,20,30)] # note" gives query "A B " and settings
			// "rgb=(10,20,30)". "[show]" gives a null query, and "A" gives null settings.
			if (expPatternMatcher.matches()) {
				String queryString = expPatternMatcher.group(1);
				String highlightString = expPatternMatcher.group(2);
				
				HighlightCanvasProperties newHighlightCanvasProperties = 
					currentHighlightCanvasProperties.clone();
				// Records the 0-based index of the line that produced these properties.
				newHighlightCanvasProperties.priority = i;
				
				boolean hasInvalidExpression = false;
				
				if (highlightString != null) {
					// Each setting is tried against thickness, size, colour, visibility, depth,
					// opacity, autonode and label in that order. The first pattern that matches
					// handles it and moves on to the next setting. Any failure marks the line
					// invalid and breaks out, so none of its settings take effect.
					String[] expressions = highlightString.split(";");
					for (String exp : expressions) {
						// Try all possibilities
						// THICKNESS
						Matcher thicknessPatternMatcher = assign_thickness_pattern.matcher(exp);
						if (thicknessPatternMatcher.matches()) {
							// Example: "width=4" sets thickness 4, while "width=-1" or "width=x"
							// fails non_negative_int_pattern and marks a syntax error.
							Matcher valuePatternMatcher = 
								non_negative_int_pattern.matcher(thicknessPatternMatcher.group(1));
							if (valuePatternMatcher.matches()) {
								Integer thickness = null;
								try {
									thickness = Integer.parseInt(valuePatternMatcher.group(1));
								} catch (Exception exception) {
									hasInvalidExpression = true;
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: Incorrect syntax on line "
											+ i + " '" + line + "'!");
									break;
								}
								newHighlightCanvasProperties.thickness = thickness;
							} else {
								hasInvalidExpression = true;
								syntaxErrorLineNumbers.add(i);
								System.out.println("Warning: Incorrect syntax on line "
										+ i + " '" + line + "'!");
								break;
							}
							continue;
						}
						
						// SIZE
						Matcher sizePatternMatcher = assign_size_pattern.matcher(exp);
						if (sizePatternMatcher.matches()) {
							Matcher valuePatternMatcher = 
								non_negative_int_pattern.matcher(sizePatternMatcher.group(1));
							if (valuePatternMatcher.matches()) {
								Integer size = null;
								try {
									size = Integer.parseInt(valuePatternMatcher.group(1));
								} catch (Exception exception) {
									hasInvalidExpression = true;
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: Incorrect syntax on line "
											+ i + " '" + line + "'!");
									break;
								}
								newHighlightCanvasProperties.size = size;
							} else {
								hasInvalidExpression = true;
								syntaxErrorLineNumbers.add(i);
								System.out.println("Warning: Incorrect syntax on line "
										+ i + " '" + line + "'!");
								break;
							}
							continue;
						}
	
						// RGB, Categorical index
						Matcher rgbPatternMatcher = assign_rgb_pattern.matcher(exp);
						// Colour values are tried as "(r,g,b)", then a palette index, then
						// darker/brighter, then a name looked up as the exact value string in
						// MyColorBrewer.COMMON_COLOR_PALETTE.
						if (rgbPatternMatcher.matches()) {
							String values = rgbPatternMatcher.group(1);
							
							Matcher valuePatternMatcher = rgb_val_pattern.matcher(values);
							Matcher paletteIndexPatternMatcher = non_negative_int_pattern.matcher(values);
							Matcher darkerBrighterPatternMatcher = darker_brighter_pattern.matcher(values);
							
							if (valuePatternMatcher.matches()) {
								Color newColor = null;
								try {
									Integer red = Integer.parseInt(valuePatternMatcher.group(1));
									Integer green = Integer.parseInt(valuePatternMatcher.group(2));
									Integer blue = Integer.parseInt(valuePatternMatcher.group(3));	
									// The java.awt.Color constructor throws
									// IllegalArgumentException for components above 255, so
									// "(300,0,0)" ends up in the catch as a syntax error.
									newColor = new Color(red, green, blue);   
								} catch (Exception exception) {
									hasInvalidExpression = true;
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: Incorrect syntax on line "
											+ i + " '" + line + "'!");
									break;
								}
								
								newHighlightCanvasProperties.rgb = newColor;
							} else if (paletteIndexPatternMatcher.matches()) {
								Color newColor = null;
								try {
									Integer index = Integer.parseInt(paletteIndexPatternMatcher.group(1));
									// Any exception from the palette for this index is turned into
									// a syntax error for the line.
									newColor = palette.getColor(index);   
								} catch (Exception exception) {
									hasInvalidExpression = true;
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: Incorrect syntax on line "
											+ i + " '" + line + "'!");
									break;
								}
								newHighlightCanvasProperties.rgb = newColor;
							} else if (darkerBrighterPatternMatcher.matches()) {
								String dbPatternString = darkerBrighterPatternMatcher.group(1);
								
								// Adjusts the colour set earlier on this line or inherited from
								// the defaults, so "rgb=1;rgb=darker" darkens palette colour 1.
								// With no colour yet, the next palette colour is taken first.
								Color newColor = newHighlightCanvasProperties.rgb;
								if (newColor == null) {
									newColor = palette.getNextColor();
								}

								if (dbPatternString.equalsIgnoreCase("darker")){
									newColor = MyColorBrewer.darker(newColor);
								} else {
									newColor = MyColorBrewer.brighter(newColor);
								}
								
								newHighlightCanvasProperties.rgb = newColor;
							} else if (MyColorBrewer.COMMON_COLOR_PALETTE.containsKey(values)) {
								newHighlightCanvasProperties.rgb = 
									MyColorBrewer.COMMON_COLOR_PALETTE.get(values);
							} else {
								hasInvalidExpression = true;
								syntaxErrorLineNumbers.add(i);
								System.out.println("Warning: Incorrect syntax on line "
										+ i + " '" + line + "'!");
								break;
							}
							continue;
						}
						
						// SHOW
						Matcher visibilityPatternMatcher = assign_visibility_pattern.matcher(exp);
						if (visibilityPatternMatcher.matches()) {
							String yesNoString = visibilityPatternMatcher.group(1);
							
							// "show=no" hides, "show=maybe" is a syntax error, and a bare "show"
							// reaches the else branch and means visible.
							if (yesNoString != null){
								Matcher valuePatternMatcher = yes_no_pattern.matcher(yesNoString);
								if (valuePatternMatcher.matches()) {
									newHighlightCanvasProperties.visible = 
									isAffirmative(valuePatternMatcher.group(1));
								} else {
									hasInvalidExpression = true;
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: Incorrect syntax on line "
											+ i + " '" + line + "'!");
									break;
								}
							} else {
								newHighlightCanvasProperties.visible = true;
							}
							continue;
						}
						
						// DEPTH
						Matcher depthPatternMatcher = assign_depth_pattern.matcher(exp);
						if (depthPatternMatcher.matches()) {
							Matcher valuePatternMatcher = 
								integer_pattern.matcher(depthPatternMatcher.group(1));
							if (valuePatternMatcher.matches()) {
								try {
									newHighlightCanvasProperties.depth = 
										Integer.parseInt(valuePatternMatcher.group(1));
								} catch (Exception exception) {
									hasInvalidExpression = true;
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: Incorrect syntax on line "
											+ i + " '" + line + "'!");
									break;
								}
							} else {
								hasInvalidExpression = true;
								syntaxErrorLineNumbers.add(i);
								System.out.println("Warning: Incorrect syntax on line "
										+ i + " '" + line + "'!");
								break;
							}
							continue;
						}
						
						// Opacity
						Matcher opacityPatternMatcher = assign_opacity_pattern.matcher(exp);
						if (opacityPatternMatcher.matches()) {
							Matcher valuePatternMatcher = 
								integer_pattern.matcher(opacityPatternMatcher.group(1));
							if (valuePatternMatcher.matches()) {
								Integer opacity = null;
								try {
									opacity = Integer.parseInt(valuePatternMatcher.group(1));
									// Percent in [0,100], scaled to a 0..1 float below, so
									// "opacity=40" stores 0.4f; "opacity=150" is rejected with its
									// own warning.
									if (opacity < 0 || opacity > 100) {
										hasInvalidExpression = true;
										syntaxErrorLineNumbers.add(i);
										System.out.println("Warning: Opacity must be within [0,100] on line "
												+ i + " '" + line + "'!");
										break;
									}
								} catch (Exception exception) {
									hasInvalidExpression = true;
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: Opacity is not an integer on line "
											+ i + " '" + line + "'!");
									break;
								}
								newHighlightCanvasProperties.opacity = opacity / 100f;
							} else {
								hasInvalidExpression = true;
								syntaxErrorLineNumbers.add(i);
								System.out.println("Warning: Unknown value for opacity on line "
										+ i + " '" + line + "'!");
								break;
							}
							continue;
						}
						
						// Autonode
						Matcher autonodePatternMatcher = assign_autonode_pattern.matcher(exp);
						if (autonodePatternMatcher.matches()) {
							String yesNoString = autonodePatternMatcher.group(1);
							
							if (yesNoString != null){
								Matcher valuePatternMatcher = yes_no_pattern.matcher(yesNoString);
								if (valuePatternMatcher.matches()) {
									newHighlightCanvasProperties.autonode = 
									isAffirmative(valuePatternMatcher.group(1));
								} else {
									hasInvalidExpression = true;
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: Incorrect syntax on line "
											+ i + " '" + line + "'!");
									break;
								}
							} else {
								newHighlightCanvasProperties.autonode = true;
							}
							continue;
						}
						
						// Label
						Matcher labelPatternMatcher = assign_label_pattern.matcher(exp);
						if (labelPatternMatcher.matches()) {
							String yesNoString = labelPatternMatcher.group(1);
							
							if (yesNoString != null){
								Matcher valuePatternMatcher = yes_no_pattern.matcher(yesNoString);
								if (valuePatternMatcher.matches()) {
									newHighlightCanvasProperties.label = 
									isAffirmative(valuePatternMatcher.group(1));
								} else {
									hasInvalidExpression = true;
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: Unknown boolean for label on line "
											+ i + " '" + line + "'!");
									break;
								}
							} else {
								newHighlightCanvasProperties.label = true;
							}
							continue;
						}
						
						// Reached only when no setting pattern matched, e.g. "colour=red".
						hasInvalidExpression = true;
						syntaxErrorLineNumbers.add(i);
						System.out.println("Warning: Incorrect syntax on line "
								+ i + " '" + line + "'!");
						break;
					}
				}
				
				// Discards the whole line: neither the defaults nor any node or edge entry change.
				if (hasInvalidExpression) {
					continue;
				}
				
				// No query means the settings become new defaults for later lines. The defaults
				// are cloned before update so the previous defaults object is not changed in
				// place.
				if (queryString == null || queryString.length() == 0) {
					currentHighlightCanvasProperties = 
						currentHighlightCanvasProperties.clone();
					currentHighlightCanvasProperties.update(newHighlightCanvasProperties);
					continue;
				}
				
				// Check if queryString is a group of three node names.
				Matcher nodenames_matcher = three_node_names_pattern.matcher(queryString);
				// One name selects nodes, two select edges from the first to the second, and three
				// select two-step paths. A name of ".*" is a wildcard for any node.
				if (nodenames_matcher.matches()) {
					String node1 = nodenames_matcher.group(1);
					String node2 = nodenames_matcher.group(2);
					String node3 = nodenames_matcher.group(3);
					// forEdge needs at least two names and forNode exactly one. A third name after
					// only one cannot occur because the groups fill from the left.
					boolean forEdge = node1!=null && node2!=null;
					boolean forNode = node1!=null && !forEdge;
					
					if (forNode) {
						String nodeName = node1; 
						HashSet<HighlightCanvasProperties> autoColorProperties = 
							new HashSet<HighlightCanvasProperties>();
						// Single node
						if (nodeName.equals(".*")) {
							Collection<Node> vertexes = graph.getVertices();
							for (Node v : vertexes) {
								HighlightCanvasProperties properties = 
									nodesHighlightCanvasProperties.get(v);
								
								// A node with no entry gets the line's own object, so every such
								// node from this line shares it. That is why existing entries are
								// always cloned before update, so one node's change does not leak
								// to the others.
								if (properties == null) {
									properties = newHighlightCanvasProperties;
								} else {
									properties = properties.clone();
									properties.update(newHighlightCanvasProperties);
								}
								
								nodesHighlightCanvasProperties.put(v, properties);
								
								// Automatic colouring applies only when the line has no bracketed
								// settings at all, the inherited colour is unset and the inherited
								// visibility is not false; e.g. a bare "A" line gets a fresh
								// palette colour.
								if (newHighlightCanvasProperties.rgb == null &&
										(newHighlightCanvasProperties.visible == null ||
										newHighlightCanvasProperties.visible == true) &&
										(highlightString == null || highlightString.trim().length() == 0)) {
									autoColorProperties.add(properties);
								}
							}
						} else {
							// An empty result for the name counts as not found, and continue skips
							// the line with no changes.
							HashSet<Node> nodes = namesToNodesHashMap.get(nodeName);
							if (nodes.isEmpty()) {
								objectsNotFoundLineNumbers.add(i);
								System.out.println("Warning: Cannot find node '" + nodeName + "'!");
								continue;
							}
							
							for (Node node : nodes) {
								HighlightCanvasProperties properties = 
									nodesHighlightCanvasProperties.get(node);
								
								if (properties == null) {
									properties = newHighlightCanvasProperties;
								} else {
									properties = properties.clone();
									properties.update(newHighlightCanvasProperties);
								}
								
								nodesHighlightCanvasProperties.put(node, properties);	
								
								if (newHighlightCanvasProperties.rgb == null &&
										(newHighlightCanvasProperties.visible == null ||
										newHighlightCanvasProperties.visible == true) &&
										(highlightString == null || highlightString.trim().length() == 0)) {
									autoColorProperties.add(properties);
								}
							}
						}
						// One call per line, so all nodes the line selects share one automatic
						// colour.
						autoColor(autoColorProperties);
					} else if (forEdge){
						// Two nodeNames: edge
						boolean allNode1=false;
						boolean allNode2=false;
						boolean allNode3=false;
						
						boolean node1Exists=false;
						boolean node2Exists=false;
						boolean node3Exists=false;
						boolean node3Specified = node3!=null;
						
						HashSet<Node> firstNodes = null;
						HashSet<Node> secondNodes = null;
						HashSet<Node> thirdNodes = null;
						
						if (node1.equals(".*")) {
							allNode1 = true;
						} else {
							firstNodes = namesToNodesHashMap.get(node1);
							node1Exists = !firstNodes.isEmpty();
						}
						
						if (node2.equals(".*")) {
							allNode2 = true;
						} else {
							secondNodes = namesToNodesHashMap.get(node2);
							node2Exists = !secondNodes.isEmpty();
						}
						
						if (node3Specified) {
							if (node3.equals(".*")) {
								allNode3 = true;
							} else {
								thirdNodes = namesToNodesHashMap.get(node3);
								node3Exists = !thirdNodes.isEmpty();
							}
						}
						
						// The non-short-circuit '|' binds tighter than '&&', so this reads
						// node3Specified && (allNode3 | node3Exists). It is true when there is no
						// third name or when the third name is ".*" or found.
						boolean node3valid = !node3Specified |
							(node3Specified && allNode3 | node3Exists);
							
						HashSet<Edge> edgesToHighlight = new HashSet<Edge>();
						HashSet<Node> nodesToShow = new HashSet<Node>();
							
						// Nodes along selected paths are collected only when the line explicitly
						// sets visible to true, e.g. "[show]".
						boolean revealNodes = (newHighlightCanvasProperties.visible != null) &&
							(newHighlightCanvasProperties.visible == true);
						// Cases by whether each node name is a wildcard or an existing node
						if (allNode1 && allNode2 && node3valid) {
							// .* .* {.*}
							if (node3Specified) {
								// ".* .* P" highlights every two-step path ending at P: the
								// in-edges of P, then the in-edges of each node at their other
								// end.
								if (node3Exists) {
									// .* .* {P}
									if (revealNodes) {
										nodesToShow.addAll(thirdNodes);
									}
									for (Node thirdNode : thirdNodes) {
										Collection<Edge> edges23 = graph.getInEdges(thirdNode);
										edgesToHighlight.addAll(edges23);
										for (Edge e23 : edges23) {
											Node n2 = graph.getOpposite(thirdNode, e23);
											if (revealNodes) {
												nodesToShow.add(n2);
											}
											Collection<Edge> edges12 = graph.getInEdges(n2);
											edgesToHighlight.addAll(edges12);
											if (revealNodes) {
												for (Edge e12 : edges12) {
													nodesToShow.add(graph.getOpposite(n2, e12));
												}
											}
										}
									}
								} else if (allNode3) {
									// .* .* {.*}
									Collection<Edge> edges = graph.getEdges();
									// ".* .* .*" covers every edge.
									edgesToHighlight.addAll(edges);
									if (revealNodes) {
										nodesToShow.addAll(graph.getVertices());
									}
								} // .* .* {Q'}: no paths exist
							} else {
								// .* .*
								Collection<Edge> edges12 = graph.getEdges();
								// ".* .*" covers every edge as well.
								edgesToHighlight.addAll(edges12);
								if (revealNodes) {
									nodesToShow.addAll(graph.getVertices());								
								}
							}
						} else if (allNode1 && node2Exists && node3valid) {
							// .* P {.*}
							for (Node secondNode : secondNodes) {
								// ".* P" takes the in-edges of each node named P; with a third
								// name those edges are still included.
								Collection<Edge> edges12 = graph.getInEdges(secondNode);
								edgesToHighlight.addAll(edges12);
								if (revealNodes) {
									nodesToShow.add(secondNode);
									for (Edge e : edges12) {
										nodesToShow.add(graph.getOpposite(secondNode, e));
									}
								}
								
								if (node3Specified) {
									if (node3Exists) {
										// .* P Q
										for (Node thirdNode : thirdNodes) {
											// ".* P Q" adds the edges from P to Q. A missing pair
											// is reported as not found, but the line goes on with
											// the other pairs and still applies its settings.
											Collection<Edge> edges23 = graph.findEdgeSet(secondNode, thirdNode);
											if (edges23.isEmpty()) {
												System.out.println("Warning: Cannot find edge between " +
														"nodes '" + node2 +"' and '" + node3 + "'!");
												objectsNotFoundLineNumbers.add(i);
												continue;
											}
	
											edgesToHighlight.addAll(edges23);
											if (revealNodes) {
												nodesToShow.add(thirdNode);
												for (Edge e : edges23) {
													nodesToShow.add(graph.getOpposite(secondNode, e));
												}
											}
										}
									} else if (allNode3){
										// .* P .*
										Collection<Edge> edges23 = graph.getOutEdges(secondNode);
										edgesToHighlight.addAll(edges23);
										if (revealNodes) {
											nodesToShow.add(secondNode);
											for (Edge e : edges23) {
												nodesToShow.add(graph.getOpposite(secondNode, e));
											}
										}
									} // .* P Q': no paths exist
								} else {
									// .* P
								}
							}
						} else if (node1Exists && allNode2 && node3valid) {
							// P .* {.*}
							for (Node firstNode : firstNodes) {
								if (revealNodes) {
									nodesToShow.add(firstNode);
								}
								if (node3Specified) {
									if (node3Exists) {
										// P .* Q
										for (Node thirdNode : thirdNodes) {
											if (revealNodes) {
												nodesToShow.add(thirdNode);
											}
											
											// "P .* Q" finds middle nodes as the successors of P
											// that are also predecessors of Q. Example: with
											// P->X->Q and P->Y, nodes12 is {X, Y}, nodes23 is {X},
											// and only the legs through X are highlighted.
											Collection<Edge> edges12 = graph.getOutEdges(firstNode);
											Collection<Edge> edges23 = graph.getInEdges(thirdNode);
											
											HashSet<Node> nodes12 = new HashSet<Node>();
											HashSet<Node> nodes23 = new HashSet<Node>();
											
											for (Edge e12 : edges12) {
												nodes12.add(graph.getOpposite(firstNode, e12));
											}
											for (Edge e23 : edges23) {
												nodes23.add(graph.getOpposite(thirdNode, e23));	
											}
											
											nodes12.retainAll(nodes23);
											if (nodes12.isEmpty()) {
												System.out.println("Warning: Cannot find 2-step path between " +
														"nodes '" + node1 +"' and '" + node3 + "'!");
												objectsNotFoundLineNumbers.add(i);
												continue;
											}
											
											for (Node n : nodes12) {
												edgesToHighlight.addAll(graph.findEdgeSet(firstNode, n));
												edgesToHighlight.addAll(graph.findEdgeSet(n, thirdNode));
											}
											if (revealNodes) {
												nodesToShow.addAll(nodes12);
											}
										} 
									} else if (allNode3) {
										// P .* .*
										Collection<Edge> edges12 = graph.getOutEdges(firstNode);
										edgesToHighlight.addAll(edges12);
										for (Edge e12 : edges12) {
											Node n2 = graph.getOpposite(firstNode, e12);
											Collection<Edge> edges23 = graph.getOutEdges(n2);
											
											edgesToHighlight.addAll(edges23);
											if (revealNodes) {
												nodesToShow.add(n2);
												for (Edge e23 : edges23) {
													nodesToShow.add(graph.getOpposite(n2, e23));
												}
											}
										}
									} // P .* Q': no paths exist
								} else {
									// P .*
									Collection<Edge> edges12 = graph.getOutEdges(firstNode);
									edgesToHighlight.addAll(edges12);
									if (revealNodes) {
										nodesToShow.add(firstNode);
										for (Edge e12 : edges12) {
											nodesToShow.add(graph.getOpposite(firstNode, e12));
										}
									}
								}
							}
						} else if (node1Exists && node2Exists && node3valid) {
							// P Q {.*}
							for (Node firstNode : firstNodes) {
								for (Node secondNode : secondNodes) {
									// "P Q" checks every pair of nodes named P and Q. A pair with
									// no edge is reported, but the other pairs are still
									// processed.
									Collection<Edge> edges12 = graph.findEdgeSet(firstNode, secondNode);
									if (edges12.isEmpty()) {
										System.out.println("Warning: Cannot find edge between " +
												"nodes '" + node1 +"' and '" + node2 + "'!");
										objectsNotFoundLineNumbers.add(i);
										continue;
									}
									edgesToHighlight.addAll(edges12);
									if (revealNodes) {
										nodesToShow.add(firstNode);
										nodesToShow.add(secondNode);
									}
									if (node3Specified) {
										if (node3Exists) {
											// P Q {R}
											for (Node thirdNode : thirdNodes) {
												// "P Q R" adds the edges from Q to R for each R,
												// without reporting pairs that have no edge.
												Collection<Edge> edges23 = graph.findEdgeSet(secondNode, thirdNode);
												edgesToHighlight.addAll(edges23);
												if (revealNodes) {
													nodesToShow.add(thirdNode);
												}
											}
										} else if (allNode3) {
											// P Q {.*}
											Collection<Edge> edges23 = graph.getOutEdges(secondNode);
											edgesToHighlight.addAll(edges23);
											if (revealNodes) {
												for (Edge e23 : edges23) {
													nodesToShow.add(graph.getOpposite(secondNode, e23));
												}
											}
										} 
									} else {
										// P Q
									}
								}
							}
						} else {
							// Reached when the first or second name is neither ".*" nor found, or
							// when the third name is unknown. The first missing name is reported
							// and the line is skipped.
							if (!node1Exists) {
								System.out.println("Warning: Cannot find node '" + node1 + "'!");
								objectsNotFoundLineNumbers.add(i);
								continue;
							}
							if (!node2Exists) {
								System.out.println("Warning: Cannot find node '" + node2 + "'!");
								objectsNotFoundLineNumbers.add(i);
								continue;
							}
						}
							
						// An unknown third name skips the line before any entry changes, even when
						// the first two names were valid.
						if (node3Specified && !allNode3 && !node3Exists) {
							System.out.println("Warning: Cannot find node '" + node3 + "'!");
							objectsNotFoundLineNumbers.add(i);
							continue;
						}
						
						HashSet<HighlightCanvasProperties> autoColorProperties = 
							new HashSet<HighlightCanvasProperties>();
						
						// Update edges
						for (Edge e : edgesToHighlight) {
							HighlightCanvasProperties properties = 
								edgesHighlightCanvasProperties.get(e);
							
							if (properties == null) {
								properties = newHighlightCanvasProperties;
							} else {
								properties = properties.clone();
								properties.update(newHighlightCanvasProperties);
							}
							
							edgesHighlightCanvasProperties.put(e, properties);
							
							if (newHighlightCanvasProperties.rgb == null &&
									(newHighlightCanvasProperties.visible == null ||
									newHighlightCanvasProperties.visible == true) &&
									(highlightString == null || highlightString.trim().length() == 0)) {
								autoColorProperties.add(properties);
							}
						}
						
						autoColor(autoColorProperties);
						
						// Then, update nodes
						for (Node v : nodesToShow) {
							HighlightCanvasProperties nodeProperties = 
								nodesHighlightCanvasProperties.get(v);
								
							if (nodeProperties == null) {
								nodeProperties = new HighlightCanvasProperties();
							} else {
								nodeProperties = nodeProperties.clone();
							}
							
							if (nodeProperties.visible != null && !nodeProperties.visible) {
								nodeProperties.visible = newHighlightCanvasProperties.autonode;
							}
							
							nodesHighlightCanvasProperties.put(v, nodeProperties);
						}
					} else {
						// Update current properties
						currentHighlightCanvasProperties = newHighlightCanvasProperties;
					}
				} else {
					// Queries that are not plain names must be a whole n(...) or e(...) filter.
					Collection<Node> nodesFound = null;
					Collection<Edge> edgesFound = null;
					Set<Node> nodesToShow = null;
					
					boolean revealNodes = (newHighlightCanvasProperties.visible != null) &&
						(newHighlightCanvasProperties.visible == true);
					
					Matcher nodeMatcher = node_pattern.matcher(queryString);
					Matcher edgeMatcher = edge_pattern.matcher(queryString);
					
					if (nodeMatcher.matches()) {
						// At top level only n and !n are accepted; the n1 and n2 forms are
						// meaningful only inside e(...).
						if (nodeMatcher.group(2) == null) {
							boolean inverse = nodeMatcher.group(1) != null;
							String nodeInnerString = nodeMatcher.group(3);
							
							// "n()" selects every node.
							if (nodeInnerString == null || nodeInnerString.length() == 0) {
								nodesFound = graph.getVertices();
							} else {
								try {
									nodesFound = findNodes(nodeInnerString);
									// If the filter found nothing, "!n(...)" selects all nodes;
									// otherwise it selects the complement of what was found.
									if (inverse) {
										if (nodesFound != null && !nodesFound.isEmpty()) {
											HashSet<Node> nodes = new HashSet<Node>(graph.getVertices());
											nodes.removeAll(nodesFound);
											nodesFound = nodes;
										} else {
											nodesFound = graph.getVertices();
										}
									}
									// An empty result sets hasInvalidExpression as well, so the
									// check below skips all updates for this line.
									if (nodesFound == null || nodesFound.isEmpty()) {
										System.out.println("Warning: No nodes found for '" +
												queryString + "'!");
										objectsNotFoundLineNumbers.add(i);
										hasInvalidExpression = true;
									}
								} catch (SysntaxErrorException e) {
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: " + e);
									hasInvalidExpression = true;
								}
							}
						} else {
							System.out.println("Warning: Incorrect syntax on line " +
									i + " '" + line + "'!");
							syntaxErrorLineNumbers.add(i);
							hasInvalidExpression = true;
						}
					} else if (edgeMatcher.matches()) {
						if (edgeMatcher.group(2) == null) {
							boolean inverse = edgeMatcher.group(1) != null;
							String edgeInnerString = edgeMatcher.group(3);
							
							if (edgeInnerString == null || edgeInnerString.length() == 0) {
								// "e()" selects every edge; this path leaves nodesToShow unset, so
								// no endpoints are revealed.
								edgesFound = graph.getEdges();
							} else {
								try {
									edgesFound = findEdges(edgeInnerString);
									if (inverse) {
										if (edgesFound != null && !edgesFound.isEmpty()) {
											HashSet<Edge> edges = new HashSet<Edge>(graph.getEdges());
											edges.removeAll(edgesFound);
											edgesFound = edges;
										} else {
											edgesFound = graph.getEdges();
										}
									}
									if (edgesFound == null || edgesFound.isEmpty()) {
										System.out.println("Warning: No edges found for '" +
												queryString + "'!");
										objectsNotFoundLineNumbers.add(i);
										hasInvalidExpression = true;
									} else {
										// With "show", the endpoints of the matched edges are
										// gathered to be revealed under the autonode rule below.
										if (revealNodes) {
											nodesToShow = new HashSet<Node>();
											for (Edge e : edgesFound) {
												nodesToShow.addAll(graph.getIncidentVertices(e));
											}
										}
									}
								} catch (SysntaxErrorException e) {
									syntaxErrorLineNumbers.add(i);
									System.out.println("Warning: " + e);
									hasInvalidExpression = true;
								}
							}
						} else {
							System.out.println("Warning: Incorrect syntax '" +
									queryString + "'!");
							syntaxErrorLineNumbers.add(i);
							hasInvalidExpression = true;
						}
					} else {
						System.out.println("Warning: Incorrect syntax '" +
								queryString + "'!");
						syntaxErrorLineNumbers.add(i);
						hasInvalidExpression = true;
					}
					
					if (!hasInvalidExpression) {
						// Only one of the two collections is filled for a given query, and
						// whichever one it is gets updated below.
						if (nodesFound == null || edgesFound == null) {
							HashSet<HighlightCanvasProperties> autoColorProperties = 
								new HashSet<HighlightCanvasProperties>();
							// Update edges
							if (edgesFound != null && !edgesFound.isEmpty()) {
								for (Edge e : edgesFound) {
									HighlightCanvasProperties properties = 
										edgesHighlightCanvasProperties.get(e);
									
									if (properties == null) {
										properties = newHighlightCanvasProperties;
									} else {
										properties = properties.clone();
										properties.update(newHighlightCanvasProperties);
									}
									
									edgesHighlightCanvasProperties.put(e, properties);
									
									if (newHighlightCanvasProperties.rgb == null &&
											(newHighlightCanvasProperties.visible == null ||
											newHighlightCanvasProperties.visible == true) &&
											(highlightString == null || highlightString.trim().length() == 0)) {
										autoColorProperties.add(properties);
									}
								}
							}
							// Then, update nodes
							if (nodesFound != null && !nodesFound.isEmpty()) {
								for (Node v : nodesFound) {
									HighlightCanvasProperties nodeProperties = 
										nodesHighlightCanvasProperties.get(v);
										
									if (nodeProperties == null) {
										nodeProperties = newHighlightCanvasProperties;
									} else {
										nodeProperties = nodeProperties.clone();
										nodeProperties.update(newHighlightCanvasProperties);
									}
									
									nodesHighlightCanvasProperties.put(v, nodeProperties);
									
									if (newHighlightCanvasProperties.rgb == null &&
											(newHighlightCanvasProperties.visible == null ||
											newHighlightCanvasProperties.visible == true) &&
											(highlightString == null || highlightString.trim().length() == 0)) {
										autoColorProperties.add(nodeProperties);
									}
								}
							}
							
							// Edges and nodes chosen by this line share one automatic colour.
							autoColor(autoColorProperties);
							
							// Need to reveal nodes
							if (nodesToShow != null && !nodesToShow.isEmpty()) {
								for (Node v : nodesToShow) {
									HighlightCanvasProperties nodeProperties = 
										nodesHighlightCanvasProperties.get(v);
										
									if (nodeProperties == null) {
										nodeProperties = new HighlightCanvasProperties();
									} else {
										nodeProperties = nodeProperties.clone();
									}
									
									if (nodeProperties.visible != null && !nodeProperties.visible) {
										nodeProperties.visible = newHighlightCanvasProperties.autonode;
									}
									
									nodesHighlightCanvasProperties.put(v, nodeProperties);
								}
							}
						}
					}
				}
			} else {
				// Lines that do not fit the query-plus-brackets shape, e.g. "[a][b]" or "A ] B",
				// are recorded as syntax errors.
				syntaxErrorLineNumbers.add(i);
				System.out.println("Warning: Incorrect syntax on line " +
						i + " '" + line + "'!");
			}
		}
		
		// Both categories are always present, possibly as empty sets.
		HashMap<Integer, HashSet<Integer>> lineNumbers =
			new HashMap<Integer, HashSet<Integer>>();
		lineNumbers.put(SYNTAX_ERROR, syntaxErrorLineNumbers);
		lineNumbers.put(OBJECT_NOT_FOUND, objectsNotFoundLineNumbers);
		
		return lineNumbers;
	}
	
	/**
	 * Returns the map from the last validate call itself, not a copy, and null before the first
	 * call.
	 */
	public HashMap<Node, HighlightCanvasProperties> getNodesHighlightCanvasProperties() {
		return nodesHighlightCanvasProperties;
	}
	
	/**
	 * Same as the node getter: the live map from the last validate call, or null.
	 */
	public HashMap<Edge, HighlightCanvasProperties> getEdgesHighlightCanvasProperties() {
		return edgesHighlightCanvasProperties;
	}
	
	/**
	 * Matches a sample line against expression_pattern and prints each group. The trailing "\n" is
	 * absorbed by the final \s* because '.' in the comment part stops before it. The output is
	 * true, 2, the whole line, "cba abc " and "thickness=3;rgb=(10,20,30);show=yes".
	 */
	public static void main(String[] args) {
		String test = "cba abc [thickness=3;rgb=(10,20,30);show=yes] # comments\n"; 
		
		Matcher m = HighlightCanvasPropertiesFactory.expression_pattern.matcher(test);
		System.out.println(m.matches());
		// expression_pattern has two capturing groups, so the loop prints groups 0 to 2.
		int numGroups = m.groupCount();
		System.out.println(numGroups);
		for(int i=0;i<=numGroups;i++) {
			System.out.println(m.group(i));
		}
	}
}
