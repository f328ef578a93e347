/*
 * Returns 0.0 for every input; the value argument is never read.
 */
package unnamed;

public final class DurationUtils {
   public static double toSecondsOrZero(long value) {
      return 0.0D;
   }
}
