/*
 * Draws random data from a Quantis hardware device opened once, when the class loads, preferring a
 * PCI device over USB. nextBytes fills a caller's array from one device read, and next() takes
 * eight such bytes and scales them into [0.0, 1.0).
 */
package palio.modules.mth;

import com.idquantique.quantis.Quantis;
import com.idquantique.quantis.QuantisException;

import palio.Logger;

/**
 * Generator korzystajacy z biblioteki Quantis.
 */
public class RandomQuantis2 extends Generator
{
  /**
   * Shared by every instance and set only in the static block; it is null when no device was
   * found, which isDeviceDetected reports.
   */
  private static Quantis quantis;

  @Override
  public String getName()
  {
    return("Quantis " + Quantis.GetLibVersion());
  }

  @Override
  public void nextBytes(byte[] bytes)
  {
    try
    {
      System.arraycopy(quantis.Read(bytes.length), 0, bytes, 0, bytes.length);
    }
    catch(QuantisException ex)
    {
      // Wrapping in an unchecked exception lets device failures propagate without a throws clause.
      throw new RuntimeException(ex);
    }
  }

  @Override
  protected double next()
  {
    double result = 0.0;
    
    byte[] buffer = new byte[8];    
    nextBytes(buffer);    

    Logger.getLogger("quantis").debug("next(): ");
    for (int i = 0; i < buffer.length; i++)
    {
      Logger.getLogger("quantis").debug(" byte"+i+": " + buffer[i]);
    }    

    // Convert to number [0.0; 1.0).
    // TODO: Check order of bytes.
    long generatedLong = (((long)buffer[0] & 0xff) |
               (((long)buffer[1] & 0xff) << 8 ) |
               (((long)buffer[2] & 0xff) << 16 ) |
               (((long)buffer[3] & 0xff) << 24 ) |
               (((long)buffer[4] & 0xff) << 32 ) |
               (((long)buffer[5] & 0xff) << 40 ) |
               (((long)buffer[6] & 0xff) << 48 ));

    double generatedDouble = generatedLong;
    // Bytes 0 to 6 form a 56-bit value, least significant first, and dividing by 2^56 keeps the
    // result below 1.0; for example, seven 0xff bytes give (2^56-1)/2^56.
    long rangeLong = 0x100000000000000L;
    double rangeDouble = rangeLong;

    result = generatedDouble / rangeDouble;
    Logger.getLogger("quantis").debug(" result: " + result);

    return result;
  }

  public static Boolean isDeviceDetected()
  {
    return (quantis != null);
  }

  // Wybierz urządzenie: najpierw PCI, potem USB
  static
  {
    int countPci = Quantis.Count(Quantis.QuantisDeviceType.QUANTIS_DEVICE_PCI);
    int countUsb = Quantis.Count(Quantis.QuantisDeviceType.QUANTIS_DEVICE_USB);
    // Whichever type is chosen, the device at index 0 is opened.
    if(countPci > 0)
      quantis = new Quantis(Quantis.QuantisDeviceType.QUANTIS_DEVICE_PCI, 0);
    else if(countUsb > 0)
      quantis = new Quantis(Quantis.QuantisDeviceType.QUANTIS_DEVICE_USB, 0);
    else
      quantis = null;
  }

}
