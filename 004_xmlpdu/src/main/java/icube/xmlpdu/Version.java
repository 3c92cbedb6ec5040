/*
 * Reports the icube.xmlpdu library name and version as one fixed string.
 */
package icube.xmlpdu;

public final class Version
{
  public static String getVersionStr()
  {
    return("icube.xmlpdu, Version - 4.0.0");
  }
}
