/*
 * Java bindings to a native library that is loaded when the class is initialized, with board and
 * module control calls that take a card index, plus a small demo main. The demo queries card 0: it
 * prints the card count and the driver version, then reads ten bytes and prints them.
 */
package palio.devices;

public class Quantis {
  static {
    // Runs once at class initialization, so the library must be on java.library.path before any
    // instance is created, or an UnsatisfiedLinkError is thrown.
    System.loadLibrary("jquantis");
  }

  public native int quantisCount();

  public native int quantisGetModules(int p);

  public native int quantisBoardReset(int p);

  public native int quantisModulesEnable(int p, int modules);

  public native int quantisModulesDisable(int p, int modules);

  public native int quantisModulesReset(int p, int modules);

  public native int quantisBoardVersion(int p);

  public native int quantisLibVersion(int p);

  public native int quantisDriverVersion(int p);

  public native int quantisRead(int p, byte[] buf, int len);

  public native int quantisSetTestMode(int p, int generator);

  public native int quantisModulesStatus(int p);

  public static void main(String[] args) {
    Quantis myquantis = new Quantis();
    int cardNumber = 0;

    System.out.println("quantisCount " + myquantis.quantisCount());
    System.out.println("quantisDriverVersion " + myquantis.quantisDriverVersion(cardNumber));

    byte[] buffer = new byte[10];
    int ret = myquantis.quantisRead(cardNumber, buffer, 10);

    // The return value is used as the number of bytes filled. A zero or negative value prints
    // nothing, and a positive value must not exceed the buffer's 10 bytes.
    if (ret != 0) {
      for (int i = 0; i < ret; i++) {
        System.out.println(buffer[i]);
      }
    }
  }
}
