/*
 * Turns a Dictionary into value and display name pairs for drop-down lists, over all items or only
 * active ones, and supplies comparators that order items by display name. The sorting variants
 * first sort a clone of the dictionary and then build pairs from that clone, so the pair order
 * follows the comparator.
 */
package evvotix.commons.dict.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import evvotix.commons.dict.model.Dictionary;
import evvotix.commons.dict.model.Item;
import evvotix.commons.dict.util.comparator.DisplayNameLocaleAwareComparator;
import evvotix.commons.dict.util.comparator.DisplayNameUtfComparator;

public class DictUtils {

	// ------------------------------------------------------- Sek: Drop list
	public static List<Object[]> getItemsForDropList(Dictionary dictionary) {
		// Each row is a two-element array, value first and display name second, in the order
		// getItems returns.
		List<Item> items = dictionary.getItems();
		List<Object[]> result = new ArrayList<>(items.size());
		for (Item item : items) {
			result.add(new Object[]{item.getValue(), item.getDisplayName()});
		}
		return result;
	}

	public static List<Object[]> getItemsForDropList(Dictionary dictionary, Comparator<Item> comparator) {
		return getItemsForDropList(sort(dictionary, comparator));
	}

	public static List<Object[]> getActiveItemsForDropList(Dictionary dictionary) {
		// Which items count as active is decided by the dictionary; rows keep the order
		// getActiveItems returns.
		List<Item> activeItems = dictionary.getActiveItems();
		List<Object[]> result = new ArrayList<>(activeItems.size());
		for (Item item : activeItems) {
			result.add(new Object[]{item.getValue(), item.getDisplayName()});
		}
		return result;
	}

	public static List<Object[]> getActiveItemsForDropList(Dictionary dictionary, Comparator<Item> comparator) {
		return getActiveItemsForDropList(sort(dictionary, comparator));
	}

	// --------------------------------------------------------- Sek: Sorting
	public static Dictionary sort(Dictionary dictionary, Comparator<Item> comparator) {
		// Sorting happens in place on the clone's item list, so the argument keeps its order as
		// long as clone gives the copy its own list; getItems must return a modifiable list.
		Dictionary sortedDictionary = dictionary.clone();
		Collections.sort(sortedDictionary.getItems(), comparator);
		return sortedDictionary;
	}

	/**
	 * Shared case-insensitive comparators, ascending and descending, built once when the class
	 * loads.
	 */
	public static Comparator<Item> DIPLAY_NAME_COMPARATOR_ASC = getDisplayNameUtfComparator();
	public static Comparator<Item> DIPLAY_NAME_COMPARATOR_DESC = getDisplayNameUtfComparator(false);

	// --------------------------------------------------- Sek: display_name
	public static Comparator<Item> getDisplayNameUtfComparator() {
		return new DisplayNameUtfComparator();
	}

	public static Comparator<Item> getDisplayNameUtfComparator(boolean ascOrder) {
		return new DisplayNameUtfComparator(ascOrder);
	}

	public static Comparator<Item> getDisplayNameLocaleAwareComparator() {
		return new DisplayNameLocaleAwareComparator();
	}

	public static Comparator<Item> getDisplayNameLocaleAwareComparator(Locale locale) {
		return new DisplayNameLocaleAwareComparator(locale);
	}

	public static Comparator<Item> getDisplayNameLocaleAwareComparator(Locale locale, boolean ascOrder) {
		return new DisplayNameLocaleAwareComparator(locale, ascOrder);
	}

}
