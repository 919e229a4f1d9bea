/*
 * Pseudo-random generator that feeds Generator's next(). setSeed fills a 97-entry table from four
 * small seeds. next() then mixes two table entries with a subtractive sequence held in cc, giving
 * values in [0,1).
 */
package palio.modules.mth;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RandomMZT extends Generator
{
  private double uu[] = new double[97];
  private int ip;
  private int jp;
  private double cc;
  private double cd;
  private double cm;

  public RandomMZT()
  {
    setSeedFromDate();
  }

  public RandomMZT(long seedValue)
  {
    setSeed(seedValue);
  }

  public RandomMZT(long seedValue1, long seedValue2, long seedValue3, long seedValue4)
  {
    setSeed(seedValue1, seedValue2, seedValue3, seedValue4);
  }

  /**
   * @param date Formatowana data
   * @param format Format wg <code>SimpleDateFormat</code>
   */
  static public String dateToString(Date date, String format)
  {
    return (date != null) ? (new SimpleDateFormat(format)).format(date) : null;
  }

  /**
   * "SS" holds milliseconds, so seconds, minutes and milliseconds each map to 1..178, and the
   * fourth seed is hour times week-of-year, modulo 169.
   */
  public void setSeedFromDate()
  {
    Date now = new Date();
    setSeed(
      ((Long.valueOf(dateToString(now, "SS")).longValue())*2)%178+1,
      ((Long.valueOf(dateToString(now, "ss")).longValue())*2)%178+1,
      ((Long.valueOf(dateToString(now, "mm")).longValue())*2)%178+1,
      ((Long.valueOf(dateToString(now, "HH")).longValue())*Long.valueOf(dateToString(now, "ww")).longValue())%169
    );
  }
  
  /**
   * Takes the seeds from successive 8-bit shifts. For example, 1000 gives 1000%178+1 = 111, then
   * 3%178+1 = 4, then 1, then 0.
   */
  public void setSeed(long seedValue)
  {
    long l1 = (seedValue)%178+1;
    seedValue >>= 8;
    long l2 = (seedValue)%178+1;
    seedValue >>= 8;
    long l3 = (seedValue)%178+1;
    seedValue >>= 8;
    long l4 = (seedValue)%169;
    setSeed(l1,l2,l3,l4);
  }

  public void setSeed(long seedValue1, long seedValue2, long seedValue3, long seedValue4)
  {
    cc = 0.021602869033813477;
    cd = 0.45623308420181274;
    cm = 0.9999998211860657;

    ip = 97;
    jp = 33;
    int  i,ii,j,jj,k,l,m;
    i   = (int)(((seedValue1-1) % 178)+1);
    j   = (int)(((seedValue2-1) % 178)+1);
    k   = (int)(((seedValue3-1) % 178)+1);
    l   = (int)( (seedValue4)   % 169);
    if(i < 0) i *= -1;
    if(j < 0) j *= -1;
    if(k < 0) k *= -1;
    if(l < 0) l *= -1;

    // Keeps the three multiplied seeds from being all 1 in pairs.
    if((i == 1) && (j == 1)) j = 2;
    if(((i == 1) && (k == 1)) || ((j == 1) && (k == 1))) k = 3;

    int wi = i;
    int wj = j;
    int wk = k;
    int wl = l;

    // Each entry collects 24 bits, adding 2^-jj when (wl*m)%64 is at least 32, so it is a multiple
    // of 2^-24 in [0,1).
    for(ii=0; ii<97; ii++)
    {
      double s = 0.0;
      double t = 0.5;
      for(jj=1; jj<=24; jj++)
      {
        m = ((wi*wj) %179)*wk%179;
        wi = wj;
        wj = wk;
        wk = m;
        wl = (53*wl+1)%169;
        if(((wl*m)%64) >= 32) s += t;
        t *= 0.5;
      }
      uu[ii]=s;
    }
  }

  @Override
  protected double next()
  {
    // Entry ip minus entry jp, wrapped into [0,1), replaces entry ip. Both indices then count down
    // from 97 to 1 and wrap.
    double pom = uu[ip-1]-uu[jp-1];
    if(pom < 0.0) pom += 1.0;
    uu[ip-1] = pom;
    --ip; if(ip == 0) ip=97;
    --jp; if(jp == 0) jp=97;
    cc -= cd; if(cc < 0.0) cc += cm;
    pom -= cc; if(pom < 0.0) pom += 1.0;
    return pom;
  }

  /**
   * Wyznacza wektor testowy generatora dla ustalonego ziarna.
   */
  public String countTestVector()
  {
    StringBuffer testVector = new StringBuffer();
    // Reseeding replaces the current state. After 20000 discarded values, the next five print
    // their first seven hex digits.
    setSeed(
      Long.valueOf(12).longValue(),
      Long.valueOf(34).longValue(),
      Long.valueOf(56).longValue(),
      Long.valueOf(78).longValue());
    for(int ii=1; ii<=20005; ii++)
    {
      double x = next();
      if(ii > 20000)
      {
        for(int i=1; i<=7; i++)
        {
          testVector.append(Math.floor(Math.pow(16,i)*x)%16).append("\t");
        }
        testVector.append("\n");
      }
    }
    return testVector.toString();
  }

  @Override
  public String getName()
  {
    return("MZT");
  }

  public static Boolean isDeviceDetected()
  {
    return true;
  }

}
