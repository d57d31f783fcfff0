/*
 * Reads a raw resource as UTF-8 text and returns its lines joined into one string. Read and close
 * failures are logged rather than thrown, so a caller may receive partial or empty text.
 */
package com.jalrimex.android.yjg;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public class JSONResourceReader {
  private static final String LOGTAG = JSONResourceReader.class.getSimpleName();
  public static String readJsonContent(Resources res, int resourceId) {
    InputStream inputStream = res.openRawResource(resourceId);
    Writer writer = new StringWriter();

    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      // readLine strips line terminators, so a resource holding "a" and "b" on two lines becomes
      // "ab".
      String line = reader.readLine();
      while (line != null) {
        writer.write(line);
        line = reader.readLine();
      }
    } catch (Exception e) {
      Log.e(LOGTAG, "Unhandled exception while using JSONResourceReader", e);
    } finally {
      try {
        inputStream.close();
      } catch (Exception e) {
        Log.e(LOGTAG, "Unhandled exception while using JSONResourceReader", e);
      }
    }

    // Returns whatever was written before any failure.
    return writer.toString();
  }
}
