/*
 * Renders polygon regions either as a PNG map image with an optional HTML image map (createMap) or
 * as one SVG path of their joined outline (createOutline). Both entry points clear the region list
 * and bounds, run the given Palio code, and then read whatever regions addRegion added during that
 * run. Each Region builds its path through createRegion, which widens the shared
 * minX/maxX/minY/maxY bounds that createMap later uses to scale the drawing.
 */
package palio.modules.mapper;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import palio.Instance;
import palio.PBuffer;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.pelements.buffered.PBufferedImage;

public class MapBuilder
{
  public MapBuilder()
  {
    // Zainicjuj liste regionow
    regions = new LinkedList();
    // Zeruj parametry
    inited = false;
    maxY = 0.0F;
    minY = 0.0F;
    maxX = 0.0F;
    minX = 0.0F;
  }

  /**
   * The path is built at once, so the region's points count towards the bounds as soon as this
   * returns; a null fill or border colour falls back to the map default, and a null title draws no
   * text.
   */
  public void addRegion(String label, String link, List<Object[]> coords, String fillColor, String borderColor, String title)
  {
    regions.add(new Region(label, link, coords, fillColor, borderColor, title));
  }
   
  public String createOutline(PalioCode mapCode) throws PalioException
  {
    // Opracuj schemat mapy
    regions = new LinkedList();
    // The builder keeps state between calls, so without this reset an earlier call's regions and
    // bounds would leak into this result.
    inited = false;
    maxY = 0.0F;
    minY = 0.0F;
    maxX = 0.0F;
    minX = 0.0F;
    // The list is read only after this call, so regions must come from addRegion while the map
    // code runs; with null code nothing is added and the method returns null.
    if(mapCode != null)
      PalioCompiler.execute(mapCode.code);

    // Joining all regions removes the borders shared by neighbours, leaving only outer edges and
    // holes.
    Area obr = new Area();
    for(Iterator rit = regions.iterator(); rit.hasNext(); )
    {
      Region r = (Region)rit.next();
      obr.add(new Area(r.shp));  
    }
    
    // The union is copied one subpath at a time: move and line points grow temp, and any other
    // segment kind, normally the close ending a subpath, adds temp to ar and starts a new one.
    PathIterator pt = obr.getPathIterator(null);
    GeneralPath temp = new GeneralPath();
    Area ar = new Area();
    // Local flag for whether temp has its start point; it hides the field of the same name, which
    // this loop leaves alone.
    boolean inited = false;
    while(!pt.isDone())
    {
      try
      {
        float ft[] = new float[6];
        int seg = pt.currentSegment(ft);
        if(seg == PathIterator.SEG_LINETO || seg == PathIterator.SEG_MOVETO)
        {
           if(!inited)
           {
             inited = true;
             temp.moveTo(ft[0], ft[1]);
           }
           else
             temp.lineTo(ft[0], ft[1]);
        }
        else
        {
          ar.add(new Area(temp));
          temp = new GeneralPath();
          inited = false;
        }
      }
      catch(Exception e)
      {
        return "<p>"+e.getMessage()+"</p>";
      }
      pt.next();
      if(pt.isDone())
        break;
    }
    
    return getSVGPathFromShape(ar);
  }
   
  public String createMap(String mapName, Long width, String defaultFillColor, String defaultBorderColor, Boolean antialiased, boolean navigation, PalioCode mapCode, Instance instance) throws PalioException
  {
    // Opracuj schemat mapy
    regions = new LinkedList();
    inited = false;
    maxY = 0.0F;
    minY = 0.0F;
    maxX = 0.0F;
    minX = 0.0F;
    if(mapCode != null)
      PalioCompiler.execute(mapCode.code);

    // Przygotuj parametry kolorów
    Color borderColor = getColorFromString(defaultBorderColor);
    Color fillColor = getColorFromString(defaultFillColor);

    // Przygotuj mnożnik (odpowiednik 'scale')
    int wd = width.intValue();
    // Leaves 5 pixels of margin on each side: width 410 with x from 0 to 200 gives scale 400/200 =
    // 2.
    double scale = (wd-10)/(maxX-minX);

    // Przygotuj transformacje współrzędnych obcięcia regionu
    int ht = 10+(int)(scale*(maxY-minY));
    // Height uses the same scale: y from 0 to 100 gives 10 + 200 = 210. The steps act in reverse
    // call order: shift (minX, maxY) to the origin, scale with y negated so larger y is drawn
    // higher, then add the margin, so (0,100) lands at (5,5) and (200,0) at (405,205).
    AffineTransform at1 = new AffineTransform();
    at1.translate(5D, 5D);
    at1.scale(scale, -scale);
    at1.translate(-minX, -maxY);

    // Twórz grafikę
    BufferedImage bImage = new BufferedImage(wd, ht, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gg = bImage.createGraphics();
    // Titles go to a separate layer that is drawn over the map after all regions, so a later
    // region's fill cannot hide an earlier title.
    BufferedImage textImage = new BufferedImage(wd, ht, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gText = textImage.createGraphics();
    FontMetrics fm = gText.getFontMetrics();
    int ascent = fm.getAscent();    
    if(antialiased.booleanValue())
    {
      gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
      gText.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    }
    
    // Tło białe
    gg.setPaint(Color.white);
    gg.fillRect(0, 0, wd, ht);

    LinkedList areaLst = new LinkedList();
    
    // Dla każdego regionu
    for(Iterator sit = regions.iterator(); sit.hasNext(); )
    {
      Region region = (Region)sit.next();
      Shape shape = region.shp;
      Shape tranShape = at1.createTransformedShape(shape);

      if(navigation)
      {
        if(region.link != null)
          {
            String map = getMapAreaFromShape(tranShape);
            StringBuffer area = new StringBuffer();
            area.append("\n<area shape=\"poly\" alt=\"").append(region.label).append("\" title=\"").append(region.label).append("\" href=\"").append(region.link).append("\" coords=\"").append(map).append("\">");

            // Inserting at the front reverses drawing order; browsers use the first matching area,
            // which is then the region painted last and visible on top.
            areaLst.add(0,area.toString());
          }

      }

      // Maluj prostokąt
      if(region.color != null)
        gg.setPaint(getColorFromString(region.color));
      else
        gg.setPaint(fillColor);
      gg.fill(tranShape);
      
      if(region.borderColor != null )
       gg.setPaint(getColorFromString(region.borderColor));
      else
       gg.setPaint(borderColor);
             
           
      // Rysuj bordo
      gg.draw(tranShape);

      //RYSUJ Napis
      if(region.title != null) 
      {
        java.awt.geom.Rectangle2D r = tranShape.getBounds();
        Rectangle2D tr = fm.getStringBounds(region.title, gText);
        if(region.borderColor != null )
         gText.setPaint(getColorFromString(region.borderColor));
        else
         gText.setPaint(borderColor);
       
        int textWidth = (int)tr.getWidth();  
        int textHeight = (int)tr.getHeight();  
        
        // drawString takes the baseline, hence adding the ascent: box centre (100,50), text 40 by
        // 16 and ascent 12 give x 80 and baseline 54.
        gText.drawString(region.title, (float)(r.getCenterX()-textWidth/2), (float)(r.getCenterY()-textHeight/2+ascent));
        
      }
    
    }
    
    gg.drawImage(textImage, null, 0, 0);
    
    gText.dispose();
    
    gg.dispose();

    // Przygotuj obraz
    PBufferedImage pImg = new PBufferedImage(PBufferedImage.PNG, mapName, bImage);
    String id = instance.getPBuffer().put(pImg);
    
    if(navigation)
    {
      StringBuffer ret = new StringBuffer();
      ret.append("<map name=\"").append(mapName).append("\">");
      Iterator ii = areaLst.iterator();
      while(ii.hasNext())
        {
          String ar = (String) ii.next();
          ret.append(ar);
        }
      ret.append("\n</map>");
      // The map element comes before the image, whose usemap refers to it by name.
      return ret.toString()+"\n<img src=\""+PBuffer.bufURL(id, true)+"\" width=\""+wd+"\" height=\""+ht+"\" usemap=\"#"+mapName+"\" alt=\""+mapName+"\">";
    }
    else // navigation false
      return "\n<img src=\""+PBuffer.bufURL(id, true)+"\" width=\""+wd+"\" height=\""+ht+"\" alt=\""+mapName+"\">";
  }

  /**
   * Each entry is {action, x, y}: "M" moves, "L" draws a line, and any other action still updates
   * the bounds but adds no segment. The first point after a reset sets all four bounds, so they
   * never stay at the reset zeros.
   */
  private GeneralPath createRegion(List<Object[]> coords)
  {
    // Twórz region
    GeneralPath gp = new GeneralPath();
    for(Object[] coord : coords)
    {
      String action = (String)coord[0];
      float x = ((Number)coord[1]).floatValue();
      float y = ((Number)coord[2]).floatValue();
      if(inited)
      {
        minX = x < minX ? x : minX;
        maxX = x > maxX ? x : maxX;
        minY = y < minY ? y : minY;
        maxY = y > maxY ? y : maxY;
      }
      else
      {
        maxX = minX = x;
        maxY = minY = y;
        inited = true;
      }

      if(action.equals("M"))
        gp.moveTo(x,y);
      else if(action.equals("L"))
        gp.lineTo(x,y);
    }
    gp.closePath();
    return gp;
  }

  /**
   * Reads the first six characters as RRGGBB hex, so "FF8000" gives (255,128,0); the literal
   * "null" gives a null Color, and shorter or non-hex strings throw.
   */
  protected Color getColorFromString(String colorString)
  {
    if(colorString.compareTo("null") == 0)
      return null;
    
    int r = Integer.parseInt(colorString.substring(0, 2), 16);
    int g = Integer.parseInt(colorString.substring(2, 4), 16);
    int b = Integer.parseInt(colorString.substring(4, 6), 16);
    return new Color(r, g, b);
  }

  /**
   * Outputs "x y x y ..." for an HTML area, truncating to whole pixels. After the first point, a
   * point is kept only if x or y differs by more than 1 from ft1, the last point kept after the
   * first, which holds zeros until then. A failing segment leaves an error marker with its index.
   */
  private String getMapAreaFromShape(Shape shp)
  {
    int itt = 0;
    StringBuffer strB = new StringBuffer();
    PathIterator pt = shp.getPathIterator(null);
    float ft1[] = new float[6];
    while(!pt.isDone())
    {
      try
      {
        float ft[] = new float[6];
        int seg = pt.currentSegment(ft);

        if(seg == PathIterator.SEG_LINETO || seg == PathIterator.SEG_MOVETO)
        {
          if(itt == 0)
            strB.append((int)ft[0]).append(" ").append((int)ft[1]);
          else
          {
            if( Math.abs(((int)ft[0])-((int)ft1[0])) > 1 || Math.abs(((int)ft[1])-((int)ft1[1])) > 1 )
            {
              strB.append(" ").append((int)ft[0]).append(" ").append((int)ft[1]);
              ft1 = ft;
            }
          }
        }

        itt++;
      }
      catch(Exception e)
      {
         strB.append("::Tutaj błąd ").append(itt).append("::");
      }
      pt.next();
      if(pt.isDone())
        break;
    }

    return strB.toString();
  }
  
  /**
   * Each move emits " M x y" and later lines emit " L x y" with the same one-pixel thinning as
   * getMapAreaFromShape; closes emit nothing. len counts line segments, and with none the result
   * is null.
   */
  private String getSVGPathFromShape(Shape shp)
  {
    int itt = 0;
    StringBuffer strB = new StringBuffer();
    PathIterator pt = shp.getPathIterator(null);
    float ft1[] = new float[6];
    int len=0;
              
    while(!pt.isDone())
    {
      try
      {
        float ft[] = new float[6];
        int seg = pt.currentSegment(ft);
          
        if(seg == PathIterator.SEG_LINETO)
        {
          len++;
          if(itt == 0)
          {
            strB.append("M ");
            strB.append( (int)ft[0]).append(" ").append((int)ft[1]);
          }
          else
          {
            if( Math.abs(((int)ft[0])-((int)ft1[0])) > 1 || Math.abs(((int)ft[1])-((int)ft1[1])) > 1 )
            {              
              strB.append(" L ").append((int)ft[0]).append(" ").append((int)ft[1]);              
              ft1 = ft;
              
            }
          }
            
        }
        else
        {
          if(seg == PathIterator.SEG_MOVETO)
          {
              strB.append(" M ");
               strB.append((int)ft[0]).append(" ").append((int)ft[1]);
          }
                
        }

        itt++;        
        
      }
      catch(Exception e)
      {
         strB.append("::Tutaj błąd ").append(itt).append("::");
      }
      pt.next();
      if(pt.isDone())
        break;
    }

    // Bez odcinków nie ma ścieżki
    if(len>0)
      return strB.toString();
    else
      return null;
  }  
  
  private boolean inited = false;
  private LinkedList regions;

  /**
   * Bounding box of all region points in map coordinates, filled by createRegion and read by
   * createMap.
   */
  private float maxX;
  private float minX;
  private float maxY;
  private float minY;

  /**
   * Not static, so its constructor can call createRegion and widen the enclosing builder's bounds.
   */
  private class Region
  {
    public Region(String label, String link, List<Object[]> coords, String fillColor, String borderColor, String title)
    {
      this.label = label;
      this.link = link;
      shp = createRegion(coords);
      color = fillColor;
      this.borderColor = borderColor;
      this.title = title;
    }
    String link;
    String label;
    String title;
    Shape shp;
    String color;
    String borderColor;
  }

}
