/*
 * Orders rows (Object arrays) by the value in one column, for use as a Comparator when sorting.
 * Each constructor builds a collator for the current instance's locale and sets the sort settings
 * through setCompareConditions; the defaults are column 0, ascending, nulls last and case
 * sensitive. compare takes each row's column value through getObjectToCompare and settles null
 * cases first. It then compares strings with the collator and other Comparable values with
 * compareTo, flipping the sign for descending order.
 */
package palio.modules.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import palio.Instance;

/**
 * A class to compare 'rows' (arrays of objects) by the value in one column
 *
 */
public class RowsComparator implements Comparator{
	int columnNumber;
	boolean ascentSort;
	boolean nullsLast;
	boolean caseSensitive;
	private final Collator collator;
	
	public RowsComparator(Long columnNumber, Boolean ascentSort, Boolean nullsLast, Boolean caseSensitive){
		this.collator = Collator.getInstance(Instance.getCurrent().getInstance().getLocale());
		setCompareConditions(columnNumber, ascentSort, nullsLast, caseSensitive);
	}

	public RowsComparator(Long columnNumber, Boolean ascentSort){
		this.collator = Collator.getInstance(Instance.getCurrent().getInstance().getLocale());
		setCompareConditions(columnNumber, ascentSort, Boolean.TRUE, Boolean.TRUE);
	}

	public RowsComparator(Long columnNumber){
		this.collator = Collator.getInstance(Instance.getCurrent().getInstance().getLocale());
		setCompareConditions(columnNumber, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
	}

	public RowsComparator(){
		this.collator = Collator.getInstance(Instance.getCurrent().getInstance().getLocale());
		setCompareConditions(0L, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
	}
	
	private void setCompareConditions(Long columnNumber, Boolean ascentSort, Boolean nullsLast, Boolean caseSensitive){
		// A null argument leaves its field at the Java default (0 or false), not at the
		// constructor defaults.
		if (columnNumber!=null) this.columnNumber = columnNumber.intValue();
		if (ascentSort!=null) this.ascentSort = ascentSort.booleanValue();
		if (nullsLast!=null) this.nullsLast = nullsLast.booleanValue();
		if (caseSensitive!=null) this.caseSensitive = caseSensitive.booleanValue();
	}
	
	
	public int compare(Object arg1, Object arg2) {
		
		boolean isNull1 = false, isNull2 = false;
		Object obj1 = getObjectToCompare(arg1);
		if (obj1==null) isNull1 = true;
		Object obj2 = getObjectToCompare(arg2);
		if (obj2==null) isNull2 = true;
		
		if (isNull1 && isNull2) {
			return 0;
		} else if (isNull1 && !isNull2) {
			// A null first value returns 1 when ascentSort equals nullsLast and -1 otherwise; for
			// example, ascending with nullsLast returns 1, which places the null row after the
			// other row.
			if (ascentSort)
				return (nullsLast ? 1 : -1);
			else 
				return (nullsLast ? -1 : 1);
		} else if (isNull2) {
			if (ascentSort)
				return (nullsLast ? -1 : 1);
			else 
				return (nullsLast ? 1 : -1);
		}else {
			
			// strings
			if (obj1 instanceof String && obj2 instanceof String) {
				// Lower-casing both strings with the instance locale before collating makes "Abc"
				// and "abc" compare equal.
				if (!caseSensitive) {
					Locale locale = Instance.getCurrent().getInstance().getLocale();
					obj1 = ((String)obj1).toLowerCase(locale);
					obj2 = ((String)obj2).toLowerCase(locale);
				}
				return (ascentSort ? 1 : -1) * collator.compare((String)obj1, (String)obj2);
			}

			// dates, numbers
			if (obj1 instanceof Comparable) 
				return (ascentSort ? 1 : -1) * ((Comparable)obj1).compareTo(obj2);
			
			// Reached only when obj1 is neither a String paired with a String nor Comparable.
			throw new IllegalArgumentException("obj1: "+obj1.toString()+
					", class: "+obj1.getClass()+
					"; obj2: "+obj2.toString()+
					", class: "+obj2.getClass());

		}
	}
	
	/**
	 * A null argument, a non-array argument or a column past the row's end all yield null, so such
	 * rows sort as nulls; for example, column 3 on a two-element row gives null.
	 */
	private Object getObjectToCompare(Object arg) {
		if (arg==null) return null;
		Object[] row;
		try{
			row = (Object[])arg;
		}catch(ClassCastException e){
			return null;
		}
		if (columnNumber < row.length)
			return row[columnNumber];
		else 
			return null;
	}
	
}
