package com.bradanor.velocityweather.Core.Models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

/**
 * A List that delegates to an internal ArrayList, with an optional explicit count that can differ
 * from size().
 */
public class APIList<T extends APIModel> extends APIModel implements List<T> {

	private ArrayList<T> items = new ArrayList<>();
	private int explicitCount = -1;

	public APIList() {}

	/**
	 * The list is copied, so later changes to the argument do not affect this APIList. A null
	 * argument fails on the ArrayList copy, because the assert only runs when assertions are
	 * enabled.
	 */
	public APIList(List<? extends T> items) {
		assert items != null;
		this.items = new ArrayList<>(items);
	}

	@Override
	public boolean addAll(int location, Collection<? extends T> collection) {
		return items.addAll(location, collection);
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public boolean contains(Object object) {
		return items.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return items.containsAll(collection);
	}

	@Override
	public boolean equals(Object object) {
		// The items are compared with the other object itself, not with its items, and a null
		// argument throws NullPointerException.
		return this.getClass().equals(object.getClass()) && items.equals(object);
	}

	/**
	 * Returns the explicit count of this collection, if one is set. Otherwise, this returns size().
	 * @return the explicit count of this collection, if one is set. Otherwise, this returns size().
	 */
	public int getCount() {
		// -1 is the sentinel for no explicit count. Nothing in this class sets explicitCount, so
		// here this always returns size().
		return explicitCount == -1 ? size() : explicitCount;
	}

	@Override
	public T get(int location) {
		return items.get(location);
	}

	@Override
	public int indexOf(Object object) {
		return items.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return items.lastIndexOf(object);
	}

	@Override
	public ListIterator<T> listIterator() {
		return items.listIterator();
	}

	@Override
	public ListIterator<T> listIterator(int location) {
		return items.listIterator(location);
	}

	@Override
	public T remove(int location) {
		return items.remove(location);
	}

	@Override
	public boolean remove(Object object) {
		return items.remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return items.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return items.retainAll(collection);
	}

	/**
	 * Finds all items in this collection whose toString() matches the supplied search string, ignoring case.
	 * <p>The query is used as part of a regular expression, so *,.,etc are special regex characters.</p>
	 * @param query A search query.
	 * @return A new APIList containing the items that match the search query.
	 */
	public APIList<T> search(String query) {
		APIList<T> matches = new APIList<>();

		// The query is not quoted, so regex metacharacters take effect and an invalid pattern
		// throws PatternSyntaxException. \b means the match must begin at a word boundary.
		Pattern p = Pattern.compile("(?i).*\\b" + query + ".*");

		for (T item : this) {
			if (p.matcher(item.toString()).find()) {
				matches.add(item);
			}
		}

		return matches;
	}

	@Override
	public T set(int location, T object) {
		return items.set(location, object);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public List<T> subList(int start, int end) {
		// Returns a view backed by the internal list, not a copy, so changes to it write through.
		return items.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public <T1> T1[] toArray(T1[] array) {
		return items.toArray(array);
	}

	@Override
	public void add(int location, T object) {
		items.add(location, object);
	}

	@Override
	public boolean add(T model) {
		return items.add(model);
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		return items.addAll(collection);
	}
}
