package org.mitatix.wigle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A query attribute: the WiGLE.net column it filters on and how its value is written.
 */
class Attribute {
  private String column;
  private Converter converter;

  Attribute(String column) {
    this(column, null);
  }

  Attribute(String column, Converter converter) {
    this.column = column;
    this.converter = converter;
  }

  /**
   * @return the URL-encoded column=value query parameter
   */
  public String toWiGLEQueryString(Object value) {
    // Without a converter the value's toString is used; a null value throws NullPointerException.
    String text = (null == converter) ? value.toString() : converter.convert(value);
    try {
      // Only the value is form-encoded, so a space becomes +: "a b" gives "column=a+b". The column
      // name goes in as it is.
      return column + "=" + URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  interface Converter {
    String convert(Object value);
  }

  /**
   * A Date as the yyyyMMddHHmmss GMT text of the lastupdt column.
   */
  static class WiGLEDateConverter implements Converter {
    public String convert(Object value) {
      // The same 14-digit GMT form that JiGLEBaseStation parses; a new formatter per call because
      // SimpleDateFormat is not thread-safe.
      DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
      df.setTimeZone(TimeZone.getTimeZone("GMT"));
      return df.format((Date) value);
    }
  }

  /**
   * A Boolean (or its text) as Y or N.
   */
  static class WiGLEBooleanConverter implements Converter {
    public String convert(Object value) {
      // Boolean.valueOf is true only for "true" in any case: Boolean.TRUE and "TRUE" give Y, while
      // "yes" and "Y" give N.
      return Boolean.valueOf(value.toString()).booleanValue() ? "Y" : "N";
    }
  }
}
