/*
 * A bean holding a string array and a string, each readable and writable; getProp1 returns the
 * stored array itself.
 */
package palio.modules.beans;

public class TestClass {
  
  String[] prop1 = new String[] {"Spam", "Ham"};
  String prop2 = "Ravioli";

  public String[] getProp1() {
    return prop1;
  }

  public void setProp1(String[] value) {
    prop1 = value;
  }

  public String getProp2() {
    return prop2;
  }

  public void setProp2(String value) {
    prop2 = value;
  }

}
