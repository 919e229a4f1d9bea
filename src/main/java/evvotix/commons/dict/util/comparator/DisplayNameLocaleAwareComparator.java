/*
 * Orders items by display name using the collation rules of a chosen locale, in ascending order
 * unless told otherwise.
 */
package evvotix.commons.dict.util.comparator;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import evvotix.commons.dict.model.Item;

public class DisplayNameLocaleAwareComparator implements Comparator<Item> {

	private boolean ascOrder;
	private Locale locale;
	private Collator collator;

	public DisplayNameLocaleAwareComparator() {
		// With no argument, the JVM default locale at construction time is used.
		this(Locale.getDefault());
	}
	
	/**
	 * Creates new instance of DisplayNameLocaleAwareComparator
	 * 
	 * @param locale specifies {@link Locale} passed to {@link Collator#getInstance(java.util.Locale) } method.
	 */
	public DisplayNameLocaleAwareComparator(Locale locale) {
		this(locale, true);
	}

	public DisplayNameLocaleAwareComparator(Locale locale, boolean ascOrder) {
		this.ascOrder = ascOrder;
		this.locale = locale;
		// The collator is created once here and is reused by every compare call.
		collator = Collator.getInstance(this.locale);
	}

	@Override
	public int compare(Item i1, Item i2) {
		int result = collator.compare(i1.getDisplayName(), i2.getDisplayName());
		// Descending order flips the sign, so a collator result of 1 becomes -1.
		return ascOrder ? result : result * -1;
	}

	public boolean isAscOrder() {
		return ascOrder;
	}

	public Locale getLocale() {
		return locale;
	}

}
