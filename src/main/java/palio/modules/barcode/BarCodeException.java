/*
 * Checked exception carrying only a message string, with no wrapped cause.
 */
package palio.modules.barcode;

public class BarCodeException extends Exception {

   private static final long serialVersionUID = -933696488481964025L;

   public BarCodeException(String msg) {
      super(msg);
   }

}
