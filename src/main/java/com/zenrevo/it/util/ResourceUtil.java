package com.zenrevo.it.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class ResourceUtil {

  /**
   * Return the string related to a certain i18n label key
   * @param context Context
   * @param label   Resource label key
   * @return  label i18n
   */
  public static String getLabel(Context context, String label) {
    // getIdentifier returns 0 for an unknown name, and getString(0) then throws
    // Resources.NotFoundException. getResource below catches this and returns null instead.
    int resourceId = context.getResources().getIdentifier(label, "string", context.getPackageName());
    return context.getResources().getString(resourceId);
  }

  /**
   * Return the string related to a certain i18n label key
   * @param context Context
   * @param label   Resource label key
   * @param params   Resource parameters
   * @return  label i18n
   */
  public static String getLabel(Context context, String label, Object... params) {
    int resourceId = context.getResources().getIdentifier(label, "string", context.getPackageName());
    // params fill the resource's format specifiers, e.g. "%1$s devices" with "3" gives "3
    // devices".
    return context.getResources().getString(resourceId, params);
  }

  /**
   * Returns the value the resource identified by its name
   * @param ctx Activity context
   * @param name Resource's name
   * @return If resource is found, gets its value, otherwise returns null
   */
  public static String getResource(Context ctx, String name) {
    String ret = null;
    int resourceId = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    try {
      ret = ctx.getResources().getString(resourceId);
    } catch (Exception ex) {
      android.util.Log.d("ResourceUtil", "Resource " + name + " not found! " + ex.getMessage());
    }
    return ret;
  }

  /**
   * Read content from any stream
   * @param stream  Stream
   * @return  Returns the red content
   */
  public static String readFromStream(InputStream stream) {
    StringBuilder retval = new StringBuilder();
    // Closing the reader also closes the caller's stream.
    try( BufferedReader b = new BufferedReader(new InputStreamReader(stream)) ){
      String line;
      while ((line = b.readLine()) != null) {
        // Line breaks are dropped, so "a\nb" becomes "ab". A read error returns an empty string,
        // which looks the same as empty input.
        retval.append(line);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
    return retval.toString();
  }

  /**
   * Write in any stream
   * @param stream Stream
   * @param string String to be written
   */
  public static void writeToStream(OutputStream stream, String string) {
    // Writes UTF-8 text. Closing the writer also closes the caller's stream. Write errors are only
    // printed.
    try( BufferedWriter b = new BufferedWriter( new OutputStreamWriter(stream, StandardCharsets.UTF_8)) ) {
      b.write(string);
      b.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
