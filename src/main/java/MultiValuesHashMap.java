import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A map from one key to a set of values.
 */
public class MultiValuesHashMap<K, V> {
	private HashMap<K, HashSet<V>> map = new HashMap<K, HashSet<V>>();
	
	public void put(K key, V value) {
		HashSet<V> values = map.get(key);
		if (values == null) {
			values = new HashSet<V>();
			map.put(key, values);
		}
		values.add(value);
	}
	
	/**
	 * The values of the key; an empty set, never null, for an unknown key.
	 */
	public HashSet<V> get(K key) {
		HashSet<V> values = map.get(key);
		if (values == null) {
			return new HashSet<V>();
		}
		return values;
	}
	
	public Set<K> keySet() {
		return map.keySet();
	}
}
