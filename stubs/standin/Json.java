// Stand-in platform (not part of the app): a tiny JSON reader and writer for the stand-in's data
// file and for the JSON the app posts. Objects are LinkedHashMaps, arrays ArrayLists, numbers
// Longs or Doubles; it runs on a plain JVM, without android's org.json.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses by recursive descent with one cursor that every reader method moves forward, skipping
 * whitespace before each token; parse then requires the cursor to reach the end of the text, so
 * trailing characters fail. Writing walks maps, lists and strings recursively, escaping quotes,
 * backslashes and control characters, and appends any other value in its string form.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.skip();
		if (p.i != text.length())
			throw p.error();
		return v;
	}

	private RuntimeException error() {
		return new IllegalArgumentException("bad JSON at " + i);
	}

	private void skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private boolean take(char c) {
		skip();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private Object value() {
		skip();
		if (i >= s.length())
			throw error();
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> m = new LinkedHashMap<>();
			if (take('}'))
				return m;
			do {
				skip();
				String k = string();
				if (!take(':'))
					throw error();
				m.put(k, value());
			} while (take(','));
			if (!take('}'))
				throw error();
			return m;
		}
		if (c == '[') {
			i++;
			List<Object> l = new ArrayList<>();
			if (take(']'))
				return l;
			do {
				l.add(value());
			} while (take(','));
			if (!take(']'))
				throw error();
			return l;
		}
		if (c == '"')
			return string();
		for (String w : new String[] { "true", "false", "null" })
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		int b = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String n = s.substring(b, i);
		if (n.isEmpty())
			throw error();
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String string() {
		if (i >= s.length() || s.charAt(i) != '"')
			throw error();
		StringBuilder b = new StringBuilder();
		for (i++; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				i++;
				return b.toString();
			}
			if (c == '\\') {
				c = s.charAt(++i);
				switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
				default: b.append(c);
				}
			} else
				b.append(c);
		}
		throw error();
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(sep);
				write(b, e.getKey().toString());
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			String sep = "";
			for (Object o : (List<?>) v) {
				b.append(sep);
				write(b, o);
				sep = ",";
			}
			b.append(']');
		} else if (v instanceof String) {
			b.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		} else
			b.append(v);
	}

	/** An ordered object from key, value pairs. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}
}
