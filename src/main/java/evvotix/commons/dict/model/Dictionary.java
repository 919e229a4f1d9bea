/*
 * Holds a named list of Item entries and answers lookups by name, display name, value or active
 * flag. Each lookup walks the whole list with equals and returns a new list or a Boolean. Clone
 * builds a new list of the same entries.
 */
package evvotix.commons.dict.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Dictionary {

	private String name;
	private List<Item> items;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	/**
	 * Returns a new list each call, so changing it leaves the stored items unchanged; if items was
	 * never set, iterating null throws NullPointerException.
	 */
	public List<Item> getActiveItems() {
		List<Item> activeItems = new LinkedList<>();
		for (Item item : getItems()) {
			if (item.isActive()) {
				activeItems.add(item);
			}
		}
		return activeItems;
	}

	public List<Item> getItemsByName(String itemName) {
		List<Item> rslt = new ArrayList<>();
		for (Item it : getItems()) {
			// The item's own name receives equals, so a null argument matches nothing, while an
			// item with a null name throws.
			if (it.getName().equals(itemName))
				rslt.add(it);
		}
		return rslt;
	}

	public List<Item> getItemsByDisplayName(String itemDisplayName) {
		List<Item> rslt = new ArrayList<>();
		for (Item it : getItems()) {
			if (it.getDisplayName().equals(itemDisplayName))
				rslt.add(it);
		}
		return rslt;
	}

	public List<Item> getItemsByValue(Object itmeValue) {
		List<Item> rslt = new ArrayList<>();
		for (Item it : getItems()) {
			if (it.getValue().equals(itmeValue))
				rslt.add(it);
		}
		return rslt;
	}

	/**
	 * Stops at the first match instead of collecting all matches as getItemsByName does.
	 */
	public Boolean containsName(String itemName) {
		for (Item it : getItems()) {
			if (it.getName().equals(itemName))
				return true;
		}
		return false;
	}

	public Boolean containsDisplayName(String itemDisplayName) {
		for (Item it : getItems()) {
			if (it.getDisplayName().equals(itemDisplayName))
				return true;
		}
		return false;
	}

	public Boolean containsValue(Object itemValue) {
		for (Item it : getItems()) {
			if (it.getValue().equals(itemValue))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(String.format("dictionary name=%s\n", name));
		for (Item item : getItems()) {
			buff.append(String.format("  %s\n", item.toString()));
		}
		return buff.toString();
	}

	@Override
	public Dictionary clone() {
		try {
			Dictionary clonedDictionary = new Dictionary();
			clonedDictionary.setName(name);
			List<Item> cloneList;
			try {
				// Reflection needs a public no-argument constructor; list classes without one fall
				// back to ArrayList below.
				cloneList = items.getClass().getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				cloneList = new ArrayList<>();
			}
			// The new list holds the same Item references, so changing an item changes it in both
			// dictionaries.
			cloneList.addAll(items);
			clonedDictionary.setItems(cloneList);
			return clonedDictionary;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
