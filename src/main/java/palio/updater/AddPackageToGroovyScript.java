/*
 * Command-line entry point; main ignores its arguments and returns at once.
 */
package palio.updater;

public class AddPackageToGroovyScript {

    public static void main(String args[]) {
    }
}
