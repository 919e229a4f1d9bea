/*
 * Orders items by display name while ignoring case, ascending by default or descending when built
 * with false.
 */
package evvotix.commons.dict.util.comparator;

import java.util.Comparator;

import evvotix.commons.dict.model.Item;

public class DisplayNameUtfComparator implements Comparator<Item> {

	private boolean ascOrder;

	public DisplayNameUtfComparator() {
		ascOrder = true;
	}

	public DisplayNameUtfComparator(boolean ascOrder) {
		this.ascOrder = ascOrder;
	}

	@Override
	public int compare(Item i1, Item i2) {
		// Names that differ only in case, such as "Apple" and "apple", compare as 0.
		int result = String.CASE_INSENSITIVE_ORDER.compare(i1.getDisplayName(), i2.getDisplayName());
		return ascOrder ? result : result * -1;
	}

	public boolean isAscOrder() {
		return ascOrder;
	}

}
