package palio.modules;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import evvotix.modules.PalioMethod;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.modules.core.Module;
import palio.modules.mapper.MapBuilder;

public class Mapper extends Module {

  private static final String VERSION = "1.6.2";

  static {
    ModuleManager.registerModule("mapper", Mapper.class, 2); 
  }

  /** 
   * Returns version of this module.
   */
  @Override
  public String getVersion() { 
    return VERSION;
  }

  public Mapper(Instance instance, Properties parameters) { 
    super(instance, parameters);
  }

  /**
   * Creates outline of the regions defined by the given code.
   *
   * @param code Node containing regions definitions
   * @return Outline
   * @throws PalioException if errors occurend during parsing
   */
  public String connectRegions(final PalioCode code) throws PalioException {
    return getMap().createOutline(code);
  }

  /**
   * Creates a map.
   *
   * @param mapName Name of the map
   * @param width Width of the map
   * @param fillColorString Color to be used to fill regions if not specified otherwise.
   * 			Use null for "default" value.
   * @param borderColorString Color to be used to draw borders of regions if not
   *          specified otherwise. Use null for "default" value.
   * @param antialiased If anti-aliasing should be used to paint
   *          regions
   * @param code Map regions
   * @return Map
   * @throws PalioException if errors occurend during parsing
   */
  public String createMap(final String mapName, final Long width,
			  final String fillColorString,
			  final String borderColorString, final Boolean antialiased,
			  final PalioCode code) throws PalioException {
    return getMap().createMap(mapName, width, fillColorString, borderColorString, antialiased,
			      false, code, instance);
  }
  
  /**
   * Creates a nav-map.
   *
   * @param mapName Name of the map
   * @param width Width of the map
   * @param fillColorString Color to be used to fill regions if not specified otherwise.
   * 			Use null for "default" value.
   * @param borderColorString Color to be used to draw borders of regions if not
   *          specified otherwise. Use null for "default" value.
   * @param antialiased If anti-aliasing should be used to paint
   *          regions
   * @param code Map regions
   * @return Map
   * @throws PalioException if errors occurend during parsing
   */
  public String createNavMap(final String mapName, final Long width,
			  final String fillColorString,
			  final String borderColorString, final Boolean antialiased,
			  final PalioCode code) throws PalioException {
    // The same as createMap, except that true is passed as the builder flag.
    return getMap().createMap(mapName, width, fillColorString, borderColorString, antialiased,
			      true, code, instance);
  }

  /**
   * Adds a new region to current map.
   *
   * @param label Region label
   * @param link Optional URL
   * @param coords Points of the polygon as whitespace separated triples:
   *          action, x, y
   */
  public void addRegion(final String label, final String link, 
      final String coords, final String fillColor, final String borderColor, final String title) {
    StringTokenizer st = new StringTokenizer(coords);
    List<Object[]> coordsList = new LinkedList<Object[]>(); 
    // Tokens come in triples of action, x and y; for example, "A 10 20 B 30.5 40" yields two
    // entries. A token count that is not a multiple of three throws NoSuchElementException, and a
    // non-numeric coordinate throws NumberFormatException.
    while(st.hasMoreTokens()) {
     String action = st.nextToken();
     float x = Float.parseFloat(st.nextToken());
     float y = Float.parseFloat(st.nextToken());
     coordsList.add(new Object[] { action, Float.valueOf(x), Float.valueOf(y) });
    }
    getMap().addRegion(label, link, coordsList, fillColor, borderColor, title);
  }
  
  public void addRegion(final String label, final String link, 
      final List<Object[]> coords, final String fillColor, final String borderColor, final String title) {
    getMap().addRegion(label, link, coords, fillColor, borderColor, title);
  }
  
  /**
   * Returns approx. distance between two points in earth coordinates in kms
   */
  @PalioMethod(predictable=true)
  public static BigDecimal distance(BigDecimal lat1, BigDecimal lon1,
                              BigDecimal lat2, BigDecimal lon2) { 
    double lat1rad = lat1.doubleValue() * Math.PI/180;
    double lon1rad = lon1.doubleValue() * Math.PI/180;
    double lat2rad = lat2.doubleValue() * Math.PI/180;
    double lon2rad = lon2.doubleValue() * Math.PI/180;
    // This is the spherical law of cosines, giving the cosine of the central angle between the two
    // points.
    double dist = Math.sin(lat1rad)*Math.sin(lat2rad) + 
      Math.cos(lat1rad) * Math.cos(lat2rad) * Math.cos(lon2rad - lon1rad);
    // Rounding can push the cosine just outside [-1, 1], where acos returns NaN. Clamping keeps
    // identical points at 0 and antipodal points at pi.
    dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
    // Earth radius in km. For example, one degree of latitude is 6378.7 × π/180 ≈ 111.33 km.
    dist *= 6378.7;
    // new BigDecimal(double) keeps the full binary expansion of the double, so the result carries
    // many digits.
    return new BigDecimal(dist);
  }
  
  @PalioMethod(predictable=true)
  public static BigDecimal lonToKms(BigDecimal lon, BigDecimal lat) { 
    // This is the great-circle distance between two points on the same latitude, from longitude 0
    // to lon. It is not a length measured along the parallel.
    return distance(lat,new BigDecimal(0),lat, lon);
  }
  @PalioMethod(predictable=true)
  public static BigDecimal latToKms(BigDecimal lat) { 
    BigDecimal z = new BigDecimal(0);
    // Distance along the meridian from the equator at longitude 0 up to lat.
    return distance(z,z,lat, z);
  }
  
  private static MapBuilder getMap() { 
    Current c = Instance.getCurrent();
    // There is one builder per current instance, created on first use, so regions added across
    // calls collect in the same builder.
    MapBuilder builder = (MapBuilder)c.getModuleData("html.MapBuilder");
    if (builder == null) { 
      builder = new MapBuilder();
      c.setModuleData("html.MapBuilder", builder);
    }
    return builder;
  }

}
