/*
 * Part of the stand-in for the supplier's server (see StubServer): a tiny JSON writer and reader,
 * so the server needs nothing beyond the JDK (org.json is Android's and lives only inside
 * Robolectric). Objects read as LinkedHashMap, arrays as ArrayList, numbers as Double; the writer
 * takes Map, Collection, String, Number and Boolean.
 */
package com.selrenor.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes values as JSON text by recursing over maps and collections, and reads JSON by moving a
 * cursor i through s. Reading is looser than the JSON grammar: an escape other than b, f, n, r, t
 * or u keeps the escaped character itself, and a number is any run of + - digits . e E handed to
 * Double.valueOf.
 */
final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(o, b);
		return b.toString();
	}

	private static void write(Object o, StringBuilder b) {
		String sep = "";
		if (o instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				quote(e.getKey().toString(), b);
				b.append(':');
				write(e.getValue(), b);
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			for (Object e : (Collection<?>) o) {
				b.append(sep);
				write(e, b);
				sep = ",";
			}
			b.append(']');
		} else if (o instanceof String) {
			quote((String) o, b);
		} else {
			b.append(o);
		}
	}

	private static void quote(String s, StringBuilder b) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		b.append('"');
	}

	/** Reads one JSON value; malformed text throws IllegalArgumentException. */
	static Object read(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.i != text.length())
			throw new IllegalArgumentException("JSON: text after the value at " + j.i);
		return v;
	}

	private Object value() {
		ws();
		if (i >= s.length())
			throw new IllegalArgumentException("JSON: value missing");
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			if (!eat('}')) {
				do {
					ws();
					String k = string();
					expect(':');
					m.put(k, value());
				} while (eat(','));
				expect('}');
			}
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			if (!eat(']')) {
				do {
					l.add(value());
				} while (eat(','));
				expect(']');
			}
			return l;
		}
		if (c == '"')
			return string();
		for (Object lit : new Object[]{true, false, null}) {
			if (s.startsWith(String.valueOf(lit), i)) {
				i += String.valueOf(lit).length();
				return lit;
			}
		}
		int st = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		return Double.valueOf(s.substring(st, i));
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		char c;
		while ((c = next()) != '"') {
			if (c == '\\') {
				c = next();
				int k = "bfnrt".indexOf(c);
				if (k >= 0) {
					c = "\b\f\n\r\t".charAt(k);
				} else if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
					i += 4;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	private char next() {
		if (i >= s.length())
			throw new IllegalArgumentException("JSON: unexpected end");
		return s.charAt(i++);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private boolean eat(char c) {
		ws();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!eat(c))
			throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
	}
}
