package palio.connectors;

import java.util.Properties;

import palio.PalioException;

/**
 * Link connector delegates to another connector referenced by name.
 */
public class LinkConnector extends Connector implements LinkConnectable {

  //target connector name
  protected String target;

  //reference to target connector
  protected Connector connector;

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("link"); //NonNLS
  }

  /**
   * This constructor is needed to init the connector.
   *
   * @param url        connection URL specified in the configuration file
   * @param properties options (currently none)
   */
  public LinkConnector(String url, Properties properties) {
    super(url, properties);

    target = url.substring(7); //skip the URL prefix
  }

  @Override
  public void init() {
    connector = instance.getConnector(target);
  }

  @Override
  public void close() {
    connector.close();
  }

  @Override
  public void refresh() throws PalioException {
    connector.refresh();
  }

  @Override
  public Connector getConnector() {
    if (connector == null) {
      synchronized (this) {
        connector = instance.getConnector(target);
      }
    }
    if (connector instanceof LinkConnector) {
      return ((LinkConnectable) connector).getConnector();
    } else {
      return connector;
    }
  }

  @Override
  public Object[] getInfo() {
    Object[] info = super.getInfo();
    info[2] = target;

    return info;
  }

  @Override
  public String info() {
    StringBuilder s = new StringBuilder(128);

    info(s);
    s.append("<td>&nbsp;</td>"); //NonNLS

    return s.toString();
  }

  @Override
  protected void info(StringBuilder s) {
    super.info(s);

    s.append("<td>&nbsp;Link: ").append(target).append("&nbsp;</td>"); //NonNLS
  }
}
