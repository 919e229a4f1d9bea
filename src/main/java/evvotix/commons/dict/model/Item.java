/*
 * Holds a dictionary item's name and value, and decides each time it is asked whether the item is
 * active now; the display name is the plain name, and toString reads the clock through isActive.
 */
package evvotix.commons.dict.model;

import java.util.Date;

/**
 * Dictionary item: a value shown by its name, active unless switched off or outside its active dates.
 */
public class Item {

	private String name;
	private Object value;
	private Boolean active;
	private Date activeFrom;
	private Date activeUntil;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getDisplayName() {
		return name;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setActiveFrom(Date activeFrom) {
		this.activeFrom = activeFrom;
	}

	public void setActiveUntil(Date activeUntil) {
		this.activeUntil = activeUntil;
	}

	public boolean isActive() {
		Date now = new Date();
		// A null flag counts as on, and a null date leaves that side open; both bounds are
		// inclusive, so an item whose activeFrom is noon becomes active at exactly noon.
		return !Boolean.FALSE.equals(active) && (activeFrom == null || !now.before(activeFrom))
				&& (activeUntil == null || !now.after(activeUntil));
	}

	@Override
	public String toString() {
		return String.format("item name=%s, value=%s, active=%s", name, value, isActive());
	}

}
