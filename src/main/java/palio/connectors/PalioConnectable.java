package palio.connectors;

import java.util.Properties;

import palio.PalioException;

/**
 * Communication connection interface (to data manipulation).
 *  
 */
public interface PalioConnectable extends SQLConnectable, BasicPalioConnectable{
   
    /**
     * Updates the database.
     * 
     * @param properties configuration properties
     * @throws PalioException
     */
    public void updateDatabase(Properties properties) throws PalioException;
}
