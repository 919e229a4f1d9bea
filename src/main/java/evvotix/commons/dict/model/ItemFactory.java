/*
 * Builds dictionary items, giving a LocaleAwareItem with the factory's translation category when
 * the localized flag is set and a plain Item otherwise.
 */
package evvotix.commons.dict.model;

import java.util.Date;

public class ItemFactory {

	private final Boolean localized;
	private final String translationCategory;

	public ItemFactory(Boolean localized, String translationCategory) {
		// A null flag is stored as false, so isLocalized never returns null and getItem can unbox
		// it.
		this.localized = localized == null ? Boolean.FALSE : localized;
		this.translationCategory = translationCategory;
	}

	public ItemFactory(Boolean localized) {
		this(localized, null);
	}

	public ItemFactory() {
		this(false, null);
	}

	public Boolean isLocalized() {
		return localized;
	}

	public String getTranslationCategory() {
		return translationCategory;
	}

	public Item getItem(String name, Object value, Boolean active, Date activeFrom, Date activeUntil) {
		Item item = isLocalized() ? new LocaleAwareItem(getTranslationCategory()) : new Item();
		item.setName(name);
		item.setValue(value);
		item.setActive(active);
		item.setActiveFrom(activeFrom);
		item.setActiveUntil(activeUntil);
		return item;
	}

}
