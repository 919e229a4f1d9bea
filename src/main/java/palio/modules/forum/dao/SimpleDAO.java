package palio.modules.forum.dao;

import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 * Obiekty DAO.
 *
 * Obiekty DAO enkapsuluja obsluge zapisu i odczytu z bazy danych,
 * tzn. z zewnatrz nie widac skad pochodza dane. Obiekty DAO
 * w rozny sposob moga zatem korzystac z zasilaczy danych.  
 */
public interface SimpleDAO {
	/**
	 * Zapisz obiekt do bazy lub utworz nowy rekord jezeli id rekordu
	 * jest rowne null.
	 * @param connector
	 * @throws DAOException
	 * @throws PalioException
	 */	
	public void save(SQLConnectable connector) throws DAOException, PalioException;
	/**
	 * Odczytaj rekord do obiektu.
	 * @param connector
	 * @param id
	 * @throws DAOException
	 * @throws PalioException
	 */	
	public void retrieve(SQLConnectable connector, Object id) throws DAOException, PalioException;
}
