package palio.modules.forum.dao;

/**
 * Wyjatek zglaszany przez obiekty DAO.
 */
public class DAOException extends Exception {

	private static final long serialVersionUID = -6927571818971602802L;

	public DAOException() {
		super();
	}
	
}
