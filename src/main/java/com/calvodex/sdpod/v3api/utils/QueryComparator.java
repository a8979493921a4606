/*
 * Maps integer comparator codes to their negations and classifies them; codes not listed are left
 * as they are.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Comparator related utilities. Comparators are handled as their Integer values.
 */
public class QueryComparator {

	private QueryComparator() {
	}

	/**
	 * Each code here is the second of a pair in COMPARATOR_INVERSE, for example 3 inverts to 2 and
	 * 13 to 12.
	 */
	private static final List<Integer> NOT_OPERATORS = Arrays.asList(new Integer[]{3, 9, 13, 23, 1, 15});

	// each comparator mapped to its negated comparator
	private static final Map<Integer,Integer> COMPARATOR_INVERSE;
	static {
		Map<Integer,Integer> map = new TreeMap<>();
		map.put(0, 1);
		map.put(1, 0);
		map.put(2, 3);
		map.put(3, 2);
		map.put(4, 7);
		map.put(5, 6);
		map.put(6, 5);
		map.put(7, 4);
		map.put(8, 9);
		map.put(9, 8);
		map.put(12, 13);
		map.put(13, 12);
		map.put(22, 23);
		map.put(23, 22);
		map.put(14, 15);
		map.put(15, 14);
		// Pairs are symmetric, 4 maps to 7 and 7 back to 4; an unmapped code such as 10 is
		// returned unchanged by getInverseOperator.
		COMPARATOR_INVERSE = Collections.unmodifiableMap(map);
	}

	public static boolean isNotOperator(Integer comparator) {
		return NOT_OPERATORS.contains(comparator);
	}

	public static Integer getInverseOperator(Integer comparator) {
		return COMPARATOR_INVERSE.getOrDefault(comparator, comparator);
	}

	public static boolean isEmptyOperation(Integer comparator) {
		// True only for 0 and 2; a null comparator throws NullPointerException.
		return comparator.equals(0) || comparator.equals(2);
	}
}
