/*
 * Holds a single int constant, _all, fixed at zero.
 */
package syvodex.io.cardcast;

public class BR {
  public static final int _all = 0;
}
