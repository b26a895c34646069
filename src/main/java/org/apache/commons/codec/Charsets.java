/*
 * Holds six standard Charset constants, each resolved once when the class loads and each marked
 * deprecated.
 */
package org.apache.commons.codec;

import java.nio.charset.Charset;

public class Charsets
{
  /** @deprecated */
  @Deprecated
  public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

  /** @deprecated */
  @Deprecated
  public static final Charset US_ASCII = Charset.forName("US-ASCII");

  /** @deprecated */
  @Deprecated
  public static final Charset UTF_16;

  /** @deprecated */
  @Deprecated
  public static final Charset UTF_16BE;

  /** @deprecated */
  @Deprecated
  public static final Charset UTF_16LE;

  /** @deprecated */
  @Deprecated
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  /**
   * Every Java platform must support these charsets, so Charset.forName cannot throw here.
   */
  static
  {
    UTF_16 = Charset.forName("UTF-16");

    UTF_16BE = Charset.forName("UTF-16BE");

    UTF_16LE = Charset.forName("UTF-16LE");
  }
}
