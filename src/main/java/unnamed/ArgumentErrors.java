/*
 * Formats the message with String.format and throws it as an IllegalArgumentException, so fail
 * never returns normally.
 */
package unnamed;

public class ArgumentErrors {
   public static void fail(String format, Object... args) {
      throw new IllegalArgumentException(String.format(format, args));
   }
}
