/*
 * Generator backed by a Quantis hardware device on card 0, which all instances share through one
 * static handle. Bytes come straight from the device, and next() turns them into doubles in [0,1).
 */
package palio.modules.mth;

import palio.Logger;
import palio.devices.Quantis;

public class RandomQuantis extends Generator
{
  private static final int CARD_NUMBER = 0;
  private static final Quantis quantis = new Quantis();

  @Override
  public String getName()
  {
    return("Quantis");
  }

  @Override
  public void nextBytes(byte[] bytes)
  {
    // Any short read is an error, not a partial fill.
    int returnedBytesCount = quantis.quantisRead(CARD_NUMBER, bytes, bytes.length);
    if (returnedBytesCount != bytes.length)
      throw new RuntimeException("Random number generator error");
  }

  @Override
  protected double next()
  {
    double result = 0.0;
    byte[] buffer = new byte[8];
    
    int returnedBytesCount = quantis.quantisRead(CARD_NUMBER, buffer, buffer.length);    
    
    Logger.getLogger("quantis").debug("next(): ");
    for (int i = 0; i < buffer.length; i++)
    {
      Logger.getLogger("quantis").debug(" byte"+i+": " + buffer[i]);
    }
    
    // Only a zero count is rejected here. A partial read still uses the buffer.
    if (returnedBytesCount != 0)
    {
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
      // This is 2^56, matching the seven little-endian bytes above; byte 7 is unused. Only byte 0
      // set to 1 gives 1/2^56.
      long rangeLong = 0x100000000000000L;
      double rangeDouble = rangeLong;

      result = generatedDouble / rangeDouble;
      Logger.getLogger("quantis").debug(" result: " + result);
    }
    else
      throw new RuntimeException("Random number generator error");

    return result;
  }

  public static Boolean isDeviceDetected()
  {
    return quantis.quantisCount() == 0 ? false : true;
  }

}
