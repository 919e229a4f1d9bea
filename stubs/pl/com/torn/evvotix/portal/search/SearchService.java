// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal.search;

import javax.jws.WebService;

import pl.com.torn.evvotix.PalioServerException;

/**
 * Searches the portal's objects for the designer (palio.designer.portal.search.SearchServiceImpl).
 */
@WebService(targetNamespace = "http://evvotix.torn.com.pl", name = "SearchService")
public interface SearchService {

	/** @return keys of the objects whose source contains the pattern; null if none */
	Long[] searchObjects(String pattern, boolean caseSensitive) throws PalioServerException;
}
