/*
 * Static helpers that build lists and typed arrays, join items into a string, and walk Android
 * SparseArrays, JSON arrays and DOM node lists or children through the standard Iterator
 * interface. join turns each item into text with a ToString callback, and ready-made callbacks for
 * String and Integer are provided.
 */
package crystal.util;

import android.util.SparseArray;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CollectionUtil {
	
	public static final ToString<String> TO_STRING_STRING = new ToString<String>() {

		@Override
		public String getString(String t) {
			return t;
		}

	};
	
	public static final ToString<Integer> TO_STRING_INTEGER = new ToString<Integer>() {

		@Override
		public String getString(Integer t) {
			return t.toString();
		}

	};

	public static String join(Collection<String> from, String separator) {
		return join(from, separator, TO_STRING_STRING);
	}
	
	public static <T> ArrayList<T> getList(T... t) {
		ArrayList<T> list = new ArrayList<T>();
		
		for (T i : t) {
			list.add(i);
		}
		
		return list;
	}
	
	public static <T> T[] getArray(Collection<T> t, Class<T> clazz) {
		@SuppressWarnings("unchecked")
		T[] array = (T[]) Array.newInstance(clazz,t.size());

		int i = 0;
		for (T s : t) {
			array[i++] = s;
		}
		
		return array;
	}
	
	public static <T> String join(Collection<T> from, String separator, ToString<T> toString) {
		StringBuilder str = new StringBuilder();
		boolean first = true;
		for(T t : from) {
			String s = toString.getString(t);
			// A null string drops the item and adds no separator for it: ["a", null, "b"] joined
			// with "," gives "a,b".
			if(s != null) {				
				if(first) {
					first = false;
				} else {
					str.append(separator);
				}
				str.append(s);
			}
		}
		return str.toString();
	}
	
	public static <T> Iterator<T> iterate(final SparseArray<T> array) {
		return new Iterator<T>() {
			
			private int currentPosition = 0;

			@Override
			public boolean hasNext() {
				return currentPosition < array.size();
			}

			@Override
			public T next() {
				return array.get(array.keyAt(currentPosition++));
			}

			@Override
			public void remove() {
				// The position steps back before removing, so the element that shifts into the
				// removed slot is returned by the next call.
				array.removeAt(--currentPosition);
			}
		};
	}
	
	public static <T> Iterator<T> iterate(final JSONArray array) {
		return new Iterator<T>() {
			
			private int currentPosition = 0;

			@Override
			public boolean hasNext() {
				return currentPosition < array.length();
			}

			@SuppressWarnings("unchecked")
			@Override
			public T next() {
				try {
					// The cast is unchecked, so a wrong element type only fails where the caller
					// uses the value.
					return (T)array.get(currentPosition++);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void remove() {
			}
		};
	}

	public static Iterator<Node> iterate(final NodeList nodeList) {
		return new Iterator<Node>() {

			private int currentPosition = 0;

			@Override
			public boolean hasNext() {
				return currentPosition < nodeList.getLength();
			}

			@Override
			public Node next() {
				return nodeList.item(currentPosition++);
			}

			@Override
			public void remove() {

			}

		};
	}

	public static Iterator<Node> iterate(final Node node) {

		return new Iterator<Node>() {

			private int currentPosition = 0;

			@Override
			public boolean hasNext() {
				return currentPosition < node.getChildNodes().getLength();
			}

			@Override
			public Node next() {
				// getChildNodes is read on every call, so removals made through remove show up at
				// once.
				return node.getChildNodes().item(currentPosition++);
			}

			@Override
			public void remove() {
				node.removeChild(node.getChildNodes().item(--currentPosition));
			}

		};
	}

	public static Iterator<Element> iterateElement(Node n) {
		final Node node = n;

		return new Iterator<Element>() {

			private int currentPosition = 0;

			@Override
			public boolean hasNext() {
				// Skip child nodes that are not elements
				currentPosition--;
				do {
					currentPosition++;
					if (currentPosition >= node.getChildNodes().getLength()
							|| node.getChildNodes().item(currentPosition) instanceof Element) {
						break;
					}
				} while (currentPosition < node.getChildNodes().getLength());

				return currentPosition < node.getChildNodes().getLength();
			}

			@Override
			public Element next() {
				// Only hasNext moves past non-element nodes, so next must follow hasNext. For
				// children text, element, text, element, two rounds return positions 1 and 3.
				return (Element) node.getChildNodes().item(currentPosition++);
			}

			@Override
			public void remove() {

			}

		};
	}

	public static interface ToString<T> {
		public String getString(T t);
	}
}
