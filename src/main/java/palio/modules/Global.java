package palio.modules;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import evvotix.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

public final class Global extends Module {
	private final static String VERSION = "1.3.0";

	private final Map<String, CacheEntry> paramsCache = new HashMap<String, CacheEntry>();
	private final Properties configParams;
	private final Boolean useDefaultValue;

	static {
		ModuleManager.registerModule("global", Global.class, 2);
	}

	public Global(Instance instance, Properties parameters) {
		super(instance, parameters);

		clearCache();
		
		DesignerServices.getPalioDesignerServer(instance).addContextListener(new GlobalContextListener());
		
		String configParamsNotParsed = getConfigParam("parameters");

		configParams = new Properties();
		if (configParamsNotParsed != null) {
			try {
				configParams.load(new StringReader(configParamsNotParsed));
			} catch (IOException ex) {}
		}

		useDefaultValue = Boolean.valueOf(getConfigParam("useDefaultValue"));
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * Czyści zawartość pamięci podręcznej modułu.
	 */
	public void clearCache() {
		synchronized (paramsCache) {
			paramsCache.clear();
		}
	}

	/**
	 * Wczytuje zmienne globalne i ich wartości do pamięci
	 * podręcznej modułu (cache).
	 */
	public void loadParams() throws PalioException {
		clearCache();

		List<Object[]> params = (List<Object[]>)instance.getPalioConnector()
			.read(
				"select name, value, default_value from p_global_params",
				new Object[]{"String", "String", "String"});

		synchronized (paramsCache) {
			for (Object[] row : params)
				putIntoCache((String)row[0], (String)row[1], (String)row[2]);
		}
	}

	/**
	 * Dodaje nową zmienną globalną do bazy danych serwera aplikacyjnego
	 * i buforuje jej wartość.
	 * <p>
	 * Jeżeli zmienna o podanej nazwie istnieje, jej dotychczasowa wartość
	 * zostanie nadpisana.
	 * <p>
	 * Nazwa zmiennej nie podlega weryfikacji.
	 *
	 * @param paramName nazwa zmiennej
	 * @param value wartość zmiennej
	 * @param defaultValue wartość domyślna zmiennej
	 * @param description opis zmiennej
	 */
	public void addParam(String paramName, String value, String defaultValue, String description)
		throws PalioException
	{
		if (paramName == null || "".equals(paramName))
			return;

		Object[] row = instance.getPalioConnector().readLine(
			"select name from p_global_params where name=?",
			new Object[]{paramName}, new Object[]{"String"});
		if (row != null) {
			setParamValue(paramName, value);
			setParamDefaultValue(paramName, defaultValue);
			setParamDescription(paramName, description);
		}
		else
			instance.getPalioConnector().write(
				"insert into p_global_params (name,value,default_value,description) values (?,?,?,?)",
				new Object[]{paramName, value, defaultValue, description});

		synchronized (paramsCache) {
			putIntoCache(paramName, value, defaultValue);
		}
	}

	/**
	 * Dodaje nową zmienną globalną do bazy danych serwera aplikacyjnego
	 * oraz buforuje jej wartość i wartość domyślną.
	 *
	 * @param name nazwa zmiennej
	 * @param value wartość zmiennej
	 * @param defaultValue wartość domyślna zmiennej
	 * @see #addParam(String paramName, String value, String defaultValue, String description)
	 */
	public void addParam(String name, String value, String defaultValue)
		throws PalioException
	{
		addParam(name, value, defaultValue, "");
	}

	/**
	 * Dodaje nową zmienną globalną do bazy danych serwera aplikacyjnego
	 * oraz buforuje jej wartość i wartość domyślną.
	 *
	 * @param name nazwa zmiennej
	 * @param value wartość zmiennej
	 * @see #addParam(String paramName, String value, String defaultValue, String description)
	 */
	public void addParam(String name, String value) throws PalioException {
		addParam(name, value, value, "");
	}

	/**
	 * Dodaje nową zmienną globalną o domyślnej wartości ("")
	 * do bazy danych serwera aplikacyjnego oraz buforuje jej wartość.
	 *
	 * @param name nazwa zmiennej
	 * @see #addParam(String paramName, String value, String defaultValue, String description)
	 */
	public void addParam(String name) throws PalioException {
		addParam(name, "", "", "");
	}

	/**
	 * Usuwa zmienną o podanej nazwie z bazy danych serwera
	 * oraz kasuje jej wartość z cache'a.
	 * <p>
	 * Nazwa zmiennej nie podlega weryfikacji.
	 *
	 * @param paramName nazwa zmiennej
	 */
	public void removeParam(String paramName) throws PalioException {
		if (paramName == null || "".equals(paramName))
			return;

		instance.getPalioConnector().write("delete from p_global_params where name=?",
			new Object[]{paramName});

		synchronized (paramsCache) {
			paramsCache.remove(paramName);
		}
	}

	/**
	 * Zmienia nazwę zmiennej.
	 * <p>
	 * Nazwa zmiennej nie podlega weryfikacji.
	 *
	 * @param paramName nazwa aktualna zmiennej
	 * @param newParamName nowa nazwa zmiennej
	 * @return <code>Boolean.TRUE</code>, gdy operacja zakończyła się sukcesem,
	 * 		<code>Boolean.FALSE</code>, gdy natąpił jakiś błąd lub
	 * 		<code>null</code>, gdy parametry były niepoprawne
	 */
	public Boolean setParamName(String paramName, String newParamName) {
		if (paramName == null || "".equals(paramName) || newParamName == null || "".equals(newParamName))
			return null;

		try {
			instance.getPalioConnector().write("update p_global_params set name=? where name=?",
				new Object[]{newParamName, paramName});

			synchronized (paramsCache) {
				CacheEntry entry = paramsCache.remove(paramName);
				if (entry != null)
					putIntoCache(newParamName, entry.getValue(), entry.getDefaultValue());
			}
		}
		catch (PalioException ex) {
			return false;
		}

		return true;
	}

	/**
	 * Zwraca wartość zmiennej o podanej nazwie. Jeżeli wartość
	 * zmiennej nie występuje w cache'u, a zmienna istnieje,
	 * to jest wczytywana.
	 *
	 * @param paramName nazwa zmiennej
	 * @return wartość zmiennej lub <code>null</code>, gdy zmienna o
	 * podanej nazwie nie istnieje
	 */
	public String getParamValue(String paramName, Boolean useDefaultValue) throws PalioException {
		String result = configParams.getProperty(paramName);
		if (result != null)
			return result;

		CacheEntry entry = null;

		if (paramName == null || "".equals(paramName))
			return null;

		synchronized (paramsCache) {
			entry = paramsCache.get(paramName);
		}

		if (entry == null) {
			Object[] row = instance.getPalioConnector().readLine(
				"select value, default_value from p_global_params where name=?",
				new Object[]{paramName}, new Object[]{"String", "String"});

			if (row != null)
				synchronized (paramsCache) {
					entry = putIntoCache(paramName, (String)row[0], (String)row[1]);
				}
		}

		if (entry != null) {
			if (!Palio.isNotNull(entry.getValue()) && useDefaultValue)
				return entry.getDefaultValue();
			return entry.getValue();
		}

		return null;
	}

	public String getParamValue(String paramName) throws PalioException {
		return getParamValue(paramName, useDefaultValue);
	}

	/**
	 * @see #getParamValue(String)
	 */
	public String get(String paramName, Boolean useDefaultValue) throws PalioException {
		return getParamValue(paramName, useDefaultValue);
	}

	/**
	 * @see #getParamValue(String)
	 */
	public String get(String paramName) throws PalioException {
		return get(paramName, useDefaultValue);
	}

	/**
	 * @see #getParamValue(String, Boolean)
	 */
	public Long getLong(String paramName, Boolean useDefaultValue) throws PalioException {
		String value = getParamValue(paramName, useDefaultValue);
		if (value == null)
			return null;
		return Long.valueOf(value);
	}

	/**
	 * @see #getParamValue(String)
	 */
	public Long getLong(String paramName) throws PalioException {
		return getLong(paramName, useDefaultValue);
	}

	/**
	 * @see #getParamValue(String, Boolean)
	 */
	public Boolean getBoolean(String paramName, Boolean useDefaultValue) throws PalioException {
		String value = getParamValue(paramName, useDefaultValue);
		return value != null && "true".equals(value);
	}

	/**
	 * @see #getParamValue(String)
	 */
	public Boolean getBoolean(String paramName) throws PalioException {
		return getBoolean(paramName, useDefaultValue);
	}

	/**
	 * Zwraca wartość zmiennej globalnej z bazy o podanej nazwie.
	 * <p>
	 * Nazwa zmiennej nie podlega weryfikacji.
	 *
	 * @param connectorName nazwa konektora, przez który ma zostać odczytana
	 * 		wartość zmiennej
	 * @param paramName nazwa zmiennej
	 * @return wartość zmiennej
	 */
	public String get(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME)
	String connectorName, String paramName) throws PalioException {
		SQLConnectable conn = (SQLConnectable) instance.getConnector(connectorName);
		Object[] rslt = conn.readLine("select VALUE from P_GLOBAL_PARAMS where NAME=?",
			new Object[]{paramName});
		return (rslt != null) ? (String) rslt[0] : null;
	}

	/**
	 * Zmienia / ustawia wartość zmiennej.
	 * <p>
	 * Nazwa zmiennej nie podlega weryfikacji.
	 *
	 * @param paramName nazwa zmiennej
	 * @param value nowa wartość zmiennej
	 */
	public void setParamValue(String paramName, String value) throws PalioException {
		if (paramName == null || "".equals(paramName))
			return;
		instance.getPalioConnector().write("update p_global_params set value=? where name=?",
			new Object[]{value, paramName});

		synchronized (paramsCache) {
			CacheEntry entry = paramsCache.get(paramName);
			if (entry != null)
				putIntoCache(paramName, value, entry.getDefaultValue());
		}

		ServerContext context = DesignerServices.getPalioDesignerServer(instance);
		TransactionNoticeDeliverConfirmation confirmation = context.createExternalTransactionNotice(
			null, Collections.singleton(PalioMetaData.globals().getObjectId(paramName)), null);
		Object transactionId = confirmation.getNotice().getTransactionId();
		transactions.add(transactionId);
		confirmation.confirmNoticeDelivered();
	}

	/**
	 * @see #setParamValue(String, String)
	 */
	public void set(String paramName, String value) throws PalioException {
		setParamValue(paramName, value);
	}

	/**
	 * Zwraca wartość domyślną zmiennej globalnej.
	 * <p>
	 * Nazwa zmiennej nie podlega weryfikacji.
	 *
	 * @param paramName nazwa zmiennej
	 * @return wartość domyślna
	 */
	public String getParamDefaultValue(String paramName) throws PalioException {
		String result = null;

		if (paramName != null && !"".equals(paramName)) {
			Object[] row = instance.getPalioConnector().readLine(
				"select default_value from p_global_params where name=? ",
				new Object[]{paramName}, new Object[]{"String"});
			if (row != null)
				result = (String) row[0];
		}

		return result;
	}

	/**
	 * Zmienia / ustawia wartość domyślną zmiennej.
	 * <p>
	 * Nazwa zmiennej nie podlega weryfikacji.
	 *
	 * @param paramName nazwa zmiennej
	 * @param defaultValue nowa wartość domyślna zmiennej
	 */
	public void setParamDefaultValue(String paramName, String defaultValue) throws PalioException {
		if (paramName == null || "".equals(paramName))
			return;

		instance.getPalioConnector().write("update p_global_params set default_value=? where name=?",
			new Object[]{defaultValue, paramName});

		synchronized (paramsCache) {
			CacheEntry entry = paramsCache.get(paramName);
			if (entry != null)
				putIntoCache(paramName, entry.getValue(), defaultValue);
		}
	}

	/**
	 * Zwraca opis zmiennej.
	 * <p>
	 * Nazwa zmiennej nie podlega weryfikacji.
	 *
	 * @param paramName nazwa zmiennej
	 */
	public String getParamDescription(String paramName) throws PalioException {
		String result = null;

		if (paramName != null && !"".equals(paramName)) {
			Object[] row = instance.getPalioConnector().readLine(
				"select description from p_global_params where name=? ",
				new Object[]{paramName}, new Object[]{"String"});
			if (row != null)
				result = (String) row[0];
		}

		return result;
	}

	/**
	 * Zmienia / ustawia opis zmiennej.
	 * <p>
	 * Nazwa zmiennej oraz jej opis nie podlegają weryfikacji.
	 *
	 * @param paramName nazwa zmiennej
	 * @param description nowy opis zmiennej
	 */
	public void setParamDescription(String paramName, String description)
		throws PalioException
	{
		if (paramName == null || "".equals(paramName))
			return;

		instance.getPalioConnector().write(
			"update p_global_params set description=? where name=?",
			new Object[]{description, paramName});
	}

	private CacheEntry putIntoCache(String name, String value, String defaultValue) {
		CacheEntry entry = new CacheEntry(value, defaultValue);
		paramsCache.put(name, entry);
		return entry;
	}

	private final Set<Object> transactions = Collections.synchronizedSet(new HashSet<Object>());

	private static class CacheEntry {
		private final String value;
		private final String defaultValue;

		public CacheEntry(String value, String defaultValue) {
			this.value = value;
			this.defaultValue = defaultValue;
		}

		public String getValue() {
			return value;
		}

		public String getDefaultValue() {
			return defaultValue;
		}
	}
	
	private class GlobalContextListener implements ContextListener {
		public void transactionCommited(TransactionNotice t) {
			if (transactions.remove(t.getTransactionId()))
				return;
			
			for (Object o : t.getChangedObjects()) {
				OmeaObjectId id = (OmeaObjectId) o; 
				String poolId = id.getPool().getId();
				
				if ("globals".equals(poolId)) {
					synchronized (this) {
						Object param = ((SimplePool.Id) id).getKey();
						synchronized (paramsCache) {
							paramsCache.remove(param);	
						}
					}
				}
			}

			for (Object o : t.getDeletedObjects()) {
				OmeaObjectId id = (OmeaObjectId) o; 
				String poolId = id.getPool().getId();
				
				if ("globals".equals(poolId)) {
					synchronized (this) {
						Object param = ((SimplePool.Id) id).getKey();
						synchronized (paramsCache) {
							paramsCache.remove(param);
						}
					}
				}
			}
		}
		
		public void contextOpened() {}
		public void contextClosed() {}
	}
}
