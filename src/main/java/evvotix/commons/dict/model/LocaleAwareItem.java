/*
 * An Item whose display name is the translation of its name within its translation category.
 */
package evvotix.commons.dict.model;

import palio.Groovy;
import palio.PalioException;
import palio.modules.Lang;

public class LocaleAwareItem extends Item {

	private String translationCategory;

	public LocaleAwareItem(String category) {
		this.translationCategory = category;
	}

	public LocaleAwareItem() {
		this(null);
	}

	public String getTranslationCategory() {
		return translationCategory;
	}

	public void setTranslationCategory(String category) {
		this.translationCategory = category;
	}

	@Override
	public String getDisplayName() {
		try {
			return ((Lang) Groovy.module("lang"))
					.getTranslation(getName(), getTranslationCategory());
		} catch (PalioException ex) {
			// If the translation lookup throws, the item falls back to the display name Item
			// gives, so a name is still shown.
			return super.getDisplayName();
		}
	}

}
