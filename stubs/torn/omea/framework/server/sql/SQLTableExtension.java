// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.server.sql;

/** Lets a table filter its rows and choose the values written on insert and update. */
public interface SQLTableExtension
{
	/** Returned by getValueFor*: write the slot's own value. */
	Object GET_DEFAULT_VALUE = new Object();

	/** Returned by getValueFor*: leave the column out. */
	Object DONT_WRITE_SLOT = new Object();

	String getFilter();

	String[] getInsert();

	String getUpdate();

	Object getValueForInsert(String slot);

	Object getValueForUpdate(String slot);
}
