/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package syvodex.io.cardcast;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "syvodex.io.cardcast.permission.C2D_MESSAGE";
  }
}
