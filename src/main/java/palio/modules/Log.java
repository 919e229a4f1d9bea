package palio.modules;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.config.PalioConfig;
import palio.modules.core.Module;

/**
 * Modu³ do obs³ugi log4j.
 * Metody modu³u s¹ nak³adk¹ na klasê Logger.
 * Przy tworzeniu modu³ wczytuje konfiguracjê log4j z plików
 * <i>instances/&lt;instancja&gt;.log4j.properties</i> oraz
 * <i>instances/&lt;instancja&gt;.log4j.xml</i>, jeœli istniej¹.
 */

public class Log extends Module {

	static {
		ModuleManager.registerModule("log", Log.class, 2);
	}
	
  private final static String VERSION = "1.1.0";

	public Log(Instance instance, Properties parameters) throws PalioException {
		super(instance, parameters);

		try {
			File configurationFile = new File(PalioConfig.getBaseDir(),"instances/"+instance.getName()+".log4j.properties");
			if (configurationFile.exists()) {
				PropertyConfigurator.configure(configurationFile.getCanonicalPath());
			}
			configurationFile = new File(PalioConfig.getBaseDir(),"instances/"+instance.getName()+".log4j.xml");
      if (configurationFile.exists()) {
        DOMConfigurator.configure(configurationFile.getCanonicalPath());
      }
		} catch (Exception ex) {
			throw new PalioException("Unable to load log4j configuration",ex);
		}

	}

  public String getVersion() {
    return VERSION;
  }

  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void trace(String komunikat) {
      Logger.trace(instance, komunikat);
  }

  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void debug(String komunikat) {
      Logger.debug(instance, komunikat);
  }

  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void info(String komunikat) {
      Logger.info(instance, komunikat);
  }

  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void warn(String komunikat) {
      Logger.warn(instance, komunikat);
  }

  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void error(String komunikat) {
      Logger.error(instance, komunikat);
  }
  
  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void fatal(String komunikat) {
      Logger.fatal(instance, komunikat);
  }
  
  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void trace(String komunikat, Throwable e) {
      Logger.trace(instance, komunikat, e);
  }
  
  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void debug(String komunikat, Throwable e) {
      Logger.debug(instance, komunikat, e);
  }
  
  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void warn(String komunikat, Throwable e) {
      Logger.warn(instance, komunikat, e);
  }
  
  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void error(String komunikat, Throwable e) {
      Logger.error(instance, komunikat, e);
  }
  
  /**
   * Metoda wyœwietla komunikat o podanym poziomie szczegó³owoœci.
   * 
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#trace(String komunikat)
   * @see Log#debug(String komunikat)
   * @see Log#info(String komunikat)
   * @see Log#warn(String komunikat)
   * @see Log#error(String komunikat)
   * @see Log#fatal(String komunikat)
   */
  public void fatal(String komunikat, Throwable e) {
      Logger.fatal(instance, komunikat, e);
  }
  

  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci TRACE.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void trace(String identyfikatorLoggera, String komunikat) {
      Logger.getLogger(instance, identyfikatorLoggera).trace(komunikat);
  }
  
  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci DEBUG.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void debug(String identyfikatorLoggera, String komunikat) {
      Logger.getLogger(instance, identyfikatorLoggera).debug(komunikat);
  }
  
  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci INFO.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void info(String identyfikatorLoggera, String komunikat) {
      Logger.getLogger(instance, identyfikatorLoggera).info(komunikat);
  }
  
  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci WARN.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void warn(String identyfikatorLoggera, String komunikat) {
      Logger.getLogger(instance, identyfikatorLoggera).warn(komunikat);
  }

  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci ERROR.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void error(String identyfikatorLoggera, String komunikat) {
      Logger.getLogger(instance, identyfikatorLoggera).error(komunikat);
  }
  
  
  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci FATAL.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void fatal(String identyfikatorLoggera, String komunikat) {
      Logger.getLogger(instance, identyfikatorLoggera).fatal(komunikat);
  }

  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci TRACE.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void trace(String identyfikatorLoggera, String komunikat, Throwable e) {
      Logger.getLogger(instance, identyfikatorLoggera).trace(komunikat, e);
  }
  
  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci DEBUG.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void debug(String identyfikatorLoggera, String komunikat, Throwable e) {
      Logger.getLogger(instance, identyfikatorLoggera).debug(komunikat, e);
  }
  
  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci INFO.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void info(String identyfikatorLoggera, String komunikat, Throwable e) {
      Logger.getLogger(instance, identyfikatorLoggera).info(komunikat, e);
  }
  
  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci WARN.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void warn(String identyfikatorLoggera, String komunikat, Throwable e) {
      Logger.getLogger(instance, identyfikatorLoggera).warn(komunikat, e);
  }

  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci ERROR.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void error(String identyfikatorLoggera, String komunikat, Throwable e) {
      Logger.getLogger(instance, identyfikatorLoggera).error(komunikat, e);
  }
  
  
  /**
   * Metoda wyœwietla komunikat o poziomie szczegó³owoœci FATAL.
   * Identyfikator metody logowania jest ustawianin przez podanie pierwszego parametru
   * metody. Parametr ten powinien œciœle identyfikowaæ klasê i funkcjonalnoœæ itp.,
   * ale powinien mieæ strukturê segmentow¹ (o strukturze hierarchicznej).
   * 
   * @param identyfikatorLoggera Identyfikator metody logowania.
   * @param komunikat Wyœwietlany komunikat.
   * @param e Wyj¹tek towarzysz¹cy.
   * @see Log#debug(String identyfikatorLoggera, String komunikat)
   */
  public void fatal(String identyfikatorLoggera, String komunikat, Throwable e) {
      Logger.getLogger(instance, identyfikatorLoggera).fatal(komunikat, e);
  }  
}
