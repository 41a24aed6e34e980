/*
 * Static helpers for working with collections that may be null: case-insensitive string lists and
 * sets, building, joining, concatenating, uniting, partitioning and casting. Most methods treat a
 * null input as empty and return an empty list or set, zero, or true for emptiness instead of
 * failing. join, concat and union build on isEmpty and size, so that rule carries through to them.
 * The class holds no state, so its methods can be called in any order.
 */
package welroren.secsignersigg;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class CollectionUtils {
	public static List<String> caseInsensitiveList(List<String> src) {
		// Only contains is overridden, so indexOf, remove and equals still compare
		// case-sensitively, and each lookup scans every element.
		List<String> list = new ArrayList<String>() {
			private static final long serialVersionUID = -2027139787320366136L;

			@Override
			public boolean contains(Object arg) {
				// Only exact String instances can match; any other type, and null, yields false
				// rather than a ClassCastException.
				if (arg == null || arg.getClass() != String.class) {
					return false;
				}
				String arg2 = (String) arg;
				for (String el : this) {
					if (arg2.equalsIgnoreCase(el)) {
						return true;
					}
				}
				return false;
			}
		};
		if (src != null)
			list.addAll(src);
		return list;
	}

	public static Set<String> caseInsensitiveSet(List<String> src) {
		// Elements are stored lower-cased, so iteration returns the lower-case forms; adding
		// "Admin" and then "ADMIN" keeps one entry, "admin".
		Set<String> set = new HashSet<String>() {
			private static final long serialVersionUID = -2456106730476639572L;

			@Override
			public boolean add(String e) {
				return super.add(e.toLowerCase());
			}

			@Override
			public boolean remove(Object o) {
				// String.valueOf turns null into "null", so remove(null) tries to remove the
				// literal string "null".
				return super.remove(String.valueOf(o).toLowerCase());
			}

			@Override
			public boolean contains(Object arg) {
				if (arg != null && arg.getClass() == String.class) {
					String arg2 = (String) arg;
					return super.contains(arg2.toLowerCase());
				}
				return false;
			}
		};
		if (src != null) {
			for (String el : src) {
				set.add(el);
			}
		}
		return set;
	}

	public static String join(Collection<?> c, String sep) {
		if (isEmpty(c)) {
			return "";
		} else {
			return c.stream().map(Object::toString).collect(Collectors.joining(sep));
		}
	}

	// The compiler passes an empty array of the caller's element type as "empty", so an empty list
	// gives an array that the caller's cast accepts.
	@SafeVarargs
	public static <T> T[] toArray(List<T> list, T... empty) {
        if (list == null) {
            return null;
        } else if (list.isEmpty()) {
            return empty;
        } else {
            T t0 = list.get(0);
            // The array's runtime type is the first element's class, so every later element must
            // be an instance of that class.
            return list.toArray((T[]) Array.newInstance(t0.getClass(), 0));
        }
    }

    public static <T> List<T> asList(T[] c) {
        if (c == null) {
            // A null array gives an immutable empty list, while a non-null array gives a new
            // mutable copy.
            return Collections.emptyList();
        } else {
            List<T> list = new ArrayList<>(c.length);
            Collections.addAll(list, c);
            return list;
        }
    }

    public static List<Integer> range(int a, int b) {
        // The bounds are ordered first, so range(5, 2) and range(2, 5) both give [2, 3, 4]; equal
        // bounds give an empty list.
        int start = Math.min(a, b);
        int end = Math.max(a, b);
        List<Integer> range = new ArrayList<>(end - start);
        for (int i = start; i < end; i++) {
            range.add(i);
        }
        return range;
    }

    public static List<Integer> singletonList(int index) {
        return Collections.singletonList(index);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elems) {
        if (elems == null)
            return new ArrayList<>();
        List<T> list = new ArrayList<>(elems.length);
        Collections.addAll(list, elems);
        return list;
    }

    @SafeVarargs
    public static <T> List<T> unmodifiableListOf(T... elems) {
        // Unlike listOf, a null array goes straight to Arrays.asList, which throws
        // NullPointerException, and the result is a read-only view over the caller's array.
        return Collections.unmodifiableList(Arrays.asList(elems));
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elems) {
        if (elems == null)
            return new HashSet<>();
        Set<T> set = new HashSet<>(elems.length);
        Collections.addAll(set, elems);
        return set;
    }

    @SafeVarargs
    public static <T> Set<T> unmodifiableSetOf(T... elems) {
        return Collections.unmodifiableSet(setOf(elems));
    }

    /**
     * Empties the collection in place and always returns null, whatever was passed.
     */
    public static <C extends Collection<?>> C clear(C c) {
        if (c != null) {
            c.clear();
        }
        return null;
    }

    public static <T, C extends Collection<T>> C forEachNonNull(C c, Consumer<T> f) {
        if (c != null && f != null) {
            // Null elements are skipped, and the collection is then emptied through clear, so this
            // method also always returns null.
            c.stream().filter(Objects::nonNull).forEach(f);
        }
        return clear(c);
    }

    public static <T> boolean isEmpty(Collection<?> c) {
        if (c == null) {
            return true;
        } else {
            return c.isEmpty();
        }
    }

    public static <T> boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static <K, V> boolean isEmpty(Map<K, V> m) {
        if (m == null)
            return true;
        else {
            return m.isEmpty();
        }
    }

    public static <K, V> boolean isNotEmpty(Map<K, V> m) {
        return !isEmpty(m);
    }

    public static <T> int size(Collection<T> c) {
        if (c == null) {
            return 0;
        } else {
            return c.size();
        }
    }

    public static <T> List<T> concat(List<T> l1, List<T> l2) {
        if (l1 == null && l2 == null) {
            return Collections.emptyList();
        } else {
            // Each null list counts as zero for the presized capacity; l1's elements come before
            // l2's and duplicates are kept, and only two null lists give the immutable empty list.
            List<T> l = new ArrayList<>(size(l1) + size(l2));
            if (l1 != null && !l1.isEmpty()) {
                for (T e : l1) {
                    l.add(e);
                }
            }
            if (l2 != null && !l2.isEmpty()) {
                for (T e : l2) {
                    l.add(e);
                }
            }
            return l;
        }
    }

    public static <T> void addAllTo(List<T> src, List<T> dst) {
        if (src != null && dst != null) {
            dst.addAll(src);
        }
    }

    public static <T> List<T> filterMatching(List<T> l1, List<T> l2, BiPredicate<T, T> pred) {
        if (l1 == null || l2 == null) {
            return Collections.emptyList();
        }
        List<T> l = new ArrayList<>();
        for (T el1 : l1) {
            // Keeps each element of l1 for which pred holds against at least one element of l2, in
            // l1's order, at up to size(l1) times size(l2) predicate calls.
            if (l2.stream().anyMatch(el2 -> pred.test(el1, el2))) {
                l.add(el1);
            }
        }
        return l;
    }

    public static <T> Set<T> union(Set<T> set1, Set<T> set2) {
        if (set1 == null && set2 == null) {
            return Collections.emptySet();
        } else {
            Set<T> union = new HashSet<>(size(set1) + size(set2));
            if (set1 != null && !set1.isEmpty()) {
                for (T e : set1) {
                    union.add(e);
                }
            }
            if (set2 != null && !set2.isEmpty()) {
                for (T e : set2) {
                    union.add(e);
                }
            }
            return union;
        }
    }

    public static <T> T first(Collection<T> coll) {
        if (coll == null || coll.isEmpty()) {
            return null;
        } else if (coll instanceof List) {
            return ((List<T>)coll).get(0);
        } else {
            return coll.iterator().next();
        }
    }

    public static <T> List<T> firstOf(List<T> list) {
        return orEmpty(list);
    }

    @NotNull
    public static <T> List<T> orEmpty(List<T> list) {
        if (list == null) {
            return Collections.emptyList();
        } else {
            return list;
        }
    }

    /**
     * Elements go into sets of at most size in iteration order: 7 distinct elements with size 3
     * give sets of 3, 3 and 1. Duplicates collapse inside a set, so a set closes only once it
     * holds size distinct elements.
     */
    public static <T> List<Set<T>> partition(Collection<T> coll, int size) {
        if (coll == null || size <= 0) {
            return Collections.emptyList();
        }
        List<Set<T>> l = new ArrayList<>();
        Set<T> part = new HashSet<>();
        for (T el : coll) {
            part.add(el);
            if (part.size() == size) {
                l.add(part);
                part = new HashSet<>();
            }
        }
        if (!part.isEmpty()) {
            l.add(part);
        }
        return l;
    }

    public static <T> List<T> castList(Object o, Class<T> c) {
        List<T> l = new ArrayList<>();
        if (o == null) {
        } else if (o instanceof Object[]) {
            Object[] arr = (Object[]) o;
            for (Object el : arr) {
                // Class.cast throws on the first element of the wrong type, so no partly filled
                // list is returned; null elements pass the cast and are kept.
                l.add(c.cast(el));
            }
        } else if (o instanceof List) {
            List<?> list = (List<?>) o;
            for (Object el : list) {
                l.add(c.cast(el));
            }
        } else {
            throw new IllegalArgumentException("Unsupported type: " + o.getClass());
        }
        return l;
    }
}
