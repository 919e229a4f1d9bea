/*
 * Maps one f_forum_cats row to this object: save inserts or updates it, retrieve loads one by id,
 * and getAll reads all rows ordered by priority.
 */
package palio.modules.forum.dao;

import java.util.LinkedList;

import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 *	klasa reprezentujaca kategorie forum
 */
public class CategoryDAO implements SimpleDAO {
	private Long id = null;
	private String name = null;
	private Long priority = null;
	private final static String createSQL = "INSERT INTO f_forum_cats(id, name, priority) values (?,?,?)";
	private final static String updateSQL = "UPDATE f_forum_cats SET name=?, priority=? WHERE id=?";
	
	private final static String retrieveSQL = "SELECT name, priority FROM f_forum_cats where id=?";
	private final static String retrieveAllSQL = "SELECT id, name, priority FROM f_forum_cats order by priority";
	
	public CategoryDAO() {
		
	}
	
	public void save(SQLConnectable connector) throws DAOException, PalioException {
		// A null id marks a new row, which takes its id from the f_forum_cats_s sequence; later
		// saves on this object then update.
		if (id == null) {
			id = connector.getSequence("f_forum_cats_s");
			Object[] params = { id, name, priority };
			connector.write(createSQL, params);
		} else {
			// Parameters follow updateSQL's placeholder order, so id goes last for the WHERE
			// clause.
			Object[] params = { name, priority, id };
			
			connector.write(updateSQL, params);
		}
	}

	public void retrieve(SQLConnectable connector, Object  id) throws DAOException, PalioException {
		Object[] data = connector.readLine(retrieveSQL, new Object[] { id });
		
		// The id must be a Long or this cast fails; data[0] and data[1] follow retrieveSQL's
		// column order.
		this.id =  (Long)id;
		name = (String) data[0];
		priority = (Long) data[1];
	}
	
	/**
	 * Pobiera z bazy wszystkie kategorie forum i zwraca liste
	 * @param connector
	 * @return LinkedList
	 * @throws PalioException
	 */
	public static LinkedList getAll(SQLConnectable connector) throws PalioException {
		return connector.read(retrieveAllSQL);
	}

	public String getName() {
		return name;
	}

	public void setName(String string) {
		name = string;
	}	

	public Long getPriority() {
		return priority;
	}

	public void setPriority(Long priority) {
		this.priority = priority;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Once an id is set, save runs the update rather than the insert.
	 */
	public void setId(Long id) {
		this.id = id;
	}



}
