/*
 * Maps element codes to numeric IDs for five element types, each held in its own Cache with a
 * database table name. Lookups go through getElementByCode or the typed shortcuts, which pick the
 * Cache by type; on a miss the Cache runs a single-row select on its table and remembers the code
 * and ID both ways. preload fills a Cache from a full table read, and clearCache drops entries by
 * ID so the next lookup reads the database again.
 */
package palio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import torn.omea.utils.JavaUtils;

public class ElementByCodeCache {

	private final Instance instance;
	public Instance getInstance() {
		return instance;
	}

	@SuppressWarnings({"unchecked"})
	public ElementByCodeCache(Instance instance) {
		this.instance = instance;
	}

	/**
	 * Holds the code→ID and ID→code maps for one element type; the codeToId monitor guards both
	 * maps, and askingCodes is locked only separately, so the two locks are never held at once.
	 */
	private class Cache {

		private final int elementType;
		private final String tableName;

		public int getElementType() {
			return elementType;
		}

		private final HashMap codeToId = new HashMap();
		private final HashMap idToCode = new HashMap();
		// nich równolegle nie piorą kodów, które są już w trakcie (oto o co chodzi w tym HashSet... jeeeeezusssssss!)
		private final HashSet askingCodes = new HashSet();

		public String getTableName() {
			return tableName;
		}

		public Cache(int elementType, String tableName) {
			this.elementType = elementType;
			this.tableName = tableName;
		}

		/**
		 * Returns the cached ID or reads it from the database. A thread that finds the code
		 * already being fetched waits on askingCodes until that fetch ends, then does its own
		 * read. With "home" uncached and two callers, the first marks "home" and queries, the
		 * second waits, and both end up with the ID once the mark is removed.
		 */
		public Long getElement(String code) throws PalioException {
			Long element;
			synchronized (codeToId) {
				element = (Long) codeToId.get(code);
			}
			if (element == null) {
				synchronized (askingCodes) {
					boolean asking = askingCodes.contains(code);
					if (asking) {
						while (asking) { // wejście do tej pętli nastąpi TYLKO jeżeli ktoś zablokuje obieg procedury na "wait" i wtedy taki Szczęśliwiec musi jeszcze raz sprawdzić warunki wejścia
							try {
								askingCodes.wait();
							} catch (InterruptedException iEx) {
								// na wszelki wypadek połknę
							}
							asking = askingCodes.contains(code);
						}
					} else {
						askingCodes.add(code);
					}
				}
				try {
					element = getElementByCodeFromDatabase(elementType, code); // tu ryzykujemy PalioException, więc dlatego oto try-finally
					synchronized (codeToId) {
						codeToId.put(code, element);
						idToCode.put(element, code);
					}
				} finally {
					// The finally block removes the mark even when the read throws, so waiters are
					// woken by notifyAll and are never left blocked; on failure nothing is cached.
					synchronized (askingCodes) {
						askingCodes.remove(code);
						askingCodes.notifyAll();
					}
				}
			}
			return element;
		}

		/**
		 * The table is read before the lock is taken, so lookups are not blocked during the query;
		 * rows with an empty code are skipped and existing entries with the same key are
		 * overwritten.
		 */
		public void preload() throws PalioException {
			LinkedList rows = getAllElementFromDatabase(elementType);
			synchronized (codeToId) {
				for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
					Object[] row = (Object[]) iterator.next();
					Long id = (Long) row[0];
					String code = (String) row[1];
					if (JavaUtils.isEmpty(code)) { // nie bawimy się CODE nullowymi
						continue;
					}
					codeToId.put(code, id);
					idToCode.put(id, code);
				}
			}
		}

		/**
		 * IDs not in the cache are ignored; for each known ID both directions of the mapping are
		 * removed together.
		 */
		public void clear(Set iDs) {
			synchronized (codeToId) {
				for (Iterator iterator = iDs.iterator(); iterator.hasNext();) {
					Long id = (Long) iterator.next();
					if (!idToCode.containsKey(id)) {
						continue;
					}
					String code = (String) idToCode.remove(id);
					codeToId.remove(code);
				}
			}
		}
	}

	private final Cache directoryCache = new Cache(Instance.TREE_TYPE, "P_TREE_TYPES");
	private final Cache objectCache = new Cache(Instance.OBJECT, "P_OBJECTS");
	private final Cache pageCache = new Cache(Instance.PAGE, "P_PAGES");
	private final Cache mediaCache = new Cache(Instance.MEDIA, "P_MEDIA");
	private final Cache privCache = new Cache(Instance.PRIV, "P_PRIVS");

	/**
	 * Returns null for any type other than the five mapped here.
	 */
	private Cache getCacheByElementType(int elemType) {
		switch (elemType) {
			case Instance.TREE_TYPE:
				return directoryCache;
			case Instance.PAGE:
				return pageCache;
			case Instance.OBJECT:
				return objectCache;
			case Instance.MEDIA:
				return mediaCache;
			case Instance.PRIV:
				return privCache;
			default:
				return null;
		}
	}

	public void clearCache(int elemType, Set IDs) {
		Cache cache = getCacheByElementType(elemType);
		assert elemType == cache.getElementType();
		cache.clear(IDs);
	}

	public Long getElementByCode(int elemType, String code) throws PalioException {
		Cache cache = getCacheByElementType(elemType);
		assert elemType == cache.getElementType();
		return cache.getElement(code);
	}

	public void preload(int elemType) throws PalioException {
		Cache cache = getCacheByElementType(elemType);
		assert elemType == cache.getElementType();
		cache.preload();
	}

	/**
	 * Table name comes from the type's Cache, the code is a bound parameter; no matching row
	 * raises PalioException instead of returning null.
	 */
	private Long getElementByCodeFromDatabase(int elementType, String code) throws PalioException {
		StringBuilder buffer = new StringBuilder(45);
		buffer.
				append("select ID from ").
				append(getCacheByElementType(elementType).getTableName()).
				append(" where CODE = ?");
		Object[] row = instance.getPalioConnector().readLine(buffer.toString(), new Object[]{code});
		if (row == null) {
			throw new PalioException("There is no such element: type = "+elementType+", code = "+code);
		}
		return (Long) row[0];
	}

	private LinkedList getAllElementFromDatabase(int elementType) throws PalioException {
		StringBuilder buffer = new StringBuilder(35);
		buffer.
				append("select ID, CODE from ").
				append(getCacheByElementType(elementType).getTableName());
		return instance.getPalioConnector().read(buffer.toString());
	}

	public Long getPage(String code) throws PalioException {
		return getElementByCode(Instance.PAGE, code);
	}

	public Long getObject(String code) throws PalioException {
		return getElementByCode(Instance.OBJECT, code);
	}

	public Long getMedia(String code) throws PalioException {
		return getElementByCode(Instance.MEDIA, code);
	}

	public Long getPriv(String code) throws PalioException {
		return getElementByCode(Instance.PRIV, code);
	}
}
