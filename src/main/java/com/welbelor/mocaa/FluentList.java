/*
 * Wraps a list so that searching, filtering, mapping and folding can be chained through a small
 * set of one-method callback interfaces. filter and map each build a new ArrayList and wrap it,
 * while getList returns the list that was passed in.
 */
package com.welbelor.mocaa;

import java.util.ArrayList;
import java.util.List;

public class FluentList<T> {
	private final List<T> items;

	public FluentList(List<T> items) {
		// The given list is stored as is, so later changes to it show through this wrapper.
		this.items = items;
	}

	public boolean contains(Predicate<T> predicate) {
		// Matching is decided by first returning non-null, so a list whose only match is a null
		// element reports false.
		return first(predicate) != null;
	}

	public FluentList<T> filter(Predicate<T> predicate) {
		List<T> results = new ArrayList<T>();

		for (T item : items) {
			if (predicate.execute(item))
				results.add(item);
		}

		return new FluentList<T>(results);
	}

	public T first(Predicate<T> predicate) {
		for (T item : items) {
			if (predicate.execute(item))
				return item;
		}

		return null;
	}

	public List<T> getList() {
		return items;
	}

	public <R> FluentList<R> map(Mapper<T, R> mapper) {
		List<R> results = new ArrayList<R>();

		for (T item : items)
			results.add(mapper.execute(item));

		return new FluentList<R>(results);
	}

	/**
	 * There is no seed value: an empty list gives null and a single element is returned unchanged.
	 * With a sum reducer, [1,2,3] folds to 1+2=3, then 3+3=6.
	 */
	public T reduce(Reducer<T> reducer) {
		T result = null;

		if (!items.isEmpty()) {
			result = items.get(0);
			for (int i = 1; i < items.size(); ++i)
				result = reducer.execute(result, items.get(i));
		}

		return result;
	}

	public static interface Mapper<T, R> {
		public R execute(T value);
	}

	public static interface Predicate<T> {
		public boolean execute(T value);
	}
	public static interface Reducer<T> {
		public T execute(T acc, T value);
	}


}
