package palio;

import palio.compiler.MethodCaller;
import palio.resources.PResources;

public class PalioAdapter {

  /**
   * Pozwala wywołać obiekt serwera Palio.
   * @param instanceName jeśli null to wywoływana jest instancja domyślna,
   *                 w przeciwnym przypadku wywoływania jest dana instancja Palio
   * @param objectId identyfikator obiektu na serwerze palio
   * @param params parametry wejściowe
   * @return zwracany jest rezultat wykonania obiektu
   * @throws PalioException
   */
  static public Object executeObject(String instanceName, Long objectId,
                                     Object[] params) throws PalioException {
    // A null name selects the default instance. An unknown name raises PalioException instead of
    // returning null.
    Instance instance = getInstance(instanceName);
    // The instance is made current before the object runs, because code such as
    // PalioSecurity.checkAccess reads Instance.getCurrent().
    Current current = new Current(instance);
    Instance.setCurrent(current);
    MethodCaller.enableTryHandling();

    return instance.getObject(objectId).execute(params);
  }

  /**
   * Pozwala wywołać obiekt serwera Palio.
   * @param instanceName jeśli null to wywoływana jest instancja domyślna,
   *                 w przeciwnym przypadku wywoływania jest dana instancja Palio
   * @param objectCode kod obiektu
   * @param params parametry wejściowe
   * @return zwracany jest rezultat wykonania obiektu
   * @throws PalioException
   */
  static public Object executeObject(String instanceName, String objectCode,
                                     Object[] params) throws PalioException {
    Instance instance = getInstance(instanceName);
    Current current = new Current(instance);
    Instance.setCurrent(current);
    MethodCaller.enableTryHandling();

    // The object code is first turned into an id through the instance's code cache, then run like
    // the id variant.
    return instance.getObject(
        instance.getElementByCodeCache().getElementByCode(
            Instance.OBJECT,
            objectCode)).execute(params);
  }

  private static Instance getInstance(String instanceName) throws PalioException {
    Instance instance = PalioServer.getInstance(instanceName);
    if (instance == null) {
      throw new PalioException(PResources.get("services/no-such-instance", "name", instanceName));
    }
    return instance;
  }

}
