// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal;

import javax.jws.WebService;

import pl.com.torn.evvotix.PalioServerException;
import pl.com.torn.evvotix.util.soap.MTOMWrapper;

/**
 * The portal's structure and contents for the designer (palio.designer.portal.PortalServiceImpl).
 */
@WebService(targetNamespace = "http://evvotix.torn.com.pl", name = "PortalService")
public interface PortalService {

	/** @return the {@link PortalStructureData} (or delta) since a version; null if there is no change */
	MTOMWrapper getStructure(long sinceVersion) throws PalioServerException;

	String readObjectContent(long id) throws PalioServerException;

	byte[] readMediaContent(long id) throws PalioServerException;

	/** Writes a {@link PortalStructureDeltaData}; @return the new version */
	long performTransaction(MTOMWrapper delta) throws PalioServerException;

	MTOMWrapper performTransactionAndGetStructure(MTOMWrapper delta, long sinceVersion) throws PalioServerException;

	/** @return a new key for an element type (folders, objects, mime-types, media, pages, privs) */
	long getSequence(String elementType) throws PalioServerException;
}
