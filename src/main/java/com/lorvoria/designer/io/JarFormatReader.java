/*
 * Reads a JAR archive of stylesheets and a schema from a stream that can be read only once, so
 * each entry passed over is kept in memory in archive order. readEntries drains the stream and
 * turns every entry except the schema into a Stylesheet. readSchema reads only as far as the
 * schema entry, and either method may come first, because loadEntry serves later lookups from the
 * cache. Entry text is decoded with the charset named in that entry's manifest section, or as
 * UTF-8.
 */
package com.lorvoria.designer.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import com.lorvoria.designer.layout.view.Stylesheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description: Reads entries from the JAR archive for the
 * specified <code>InputStream</code>.
 */
public class JarFormatReader extends ArchiveEntryNames {

  private static final Log log = LogFactory.getLog("com.lorvoria.designer.io.JarFileFormatReader");
  
  private JarInputStream jarStream;

  private Map entries = new LinkedHashMap();

  private Manifest manifest;
  
  private boolean finished = false;

  /**
   * The manifest is read once here, and it is null when the archive has none.
   */
  public JarFormatReader(InputStream is) throws IOException {
    jarStream = new JarInputStream(new BufferedInputStream(is));
    manifest = jarStream.getManifest();
  }

  public Stylesheet[] readEntries() throws IOException {
    // A null name never matches an entry, so this reads every remaining entry into the cache.
    loadEntry(null);
    List list = new ArrayList(entries.size());
    for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
      String entryName = (String)i.next();
      if (!entryName.equals(getSchemaName())) {
        // The ".xsl" suffix is cut for the view name, so an entry "header.xsl" becomes a
        // Stylesheet named "header".
        list.add(new Stylesheet(fromXslName(entryName), decodeEntry(entryName)));
      }
    }
    return (Stylesheet[])list.toArray(new Stylesheet[list.size()]);
  }
  
  public String readSchema() throws IOException {
    return decodeEntry(getSchemaName());
  }
  
  private String decodeEntry(String entryName) throws IOException {
    byte[] data = loadEntry(entryName);
    if(data != null) {
      String encoding = "UTF-8";

      if(manifest != null) {
        Attributes entryAttributes = manifest.getAttributes(entryName);
        if(entryAttributes != null && entryAttributes.getValue("charset") != null) {
          encoding = entryAttributes.getValue("charset");
        }
      }
      if (log.isDebugEnabled()) {
        log.debug("Using encoding: "+encoding);
      }
      // An unknown charset name makes this throw UnsupportedEncodingException.
      return new String(data, encoding);
    }
    throw new FileNotFoundException("Failed to find entry: " + entryName);
  }
  
  /**
   * Loads entries from the JAR input stream until the named entry is found,
   * or all of them when the name is null.
   */
  private byte[] loadEntry(String entryName) throws IOException {

    byte[] data = (byte[]) entries.get(entryName);
    if(data != null) {
      return data;
    }
    while (!finished) {
      JarEntry jarEntry = jarStream.getNextJarEntry();

      // Completely exhausted the stream...
      if(jarEntry == null) {
        // After this, lookups see only the cache, so a name never met returns null and decodeEntry
        // reports it as not found.
        jarStream.close();
        finished = true;
        return null;
      }
      
      String name = jarEntry.getName();

      ByteArrayOutputStream entryBytes;
      // getSize is -1 when the size is unknown, so only a known size that fits an int presizes the
      // buffer.
      if(jarEntry.getSize() > 0 && jarEntry.getSize() < Integer.MAX_VALUE) {
        entryBytes = new ByteArrayOutputStream((int)jarEntry.getSize());
      } else {
        entryBytes = new ByteArrayOutputStream();
      }
      byte[] buffer = new byte[4096];
      int count;
      while ((count = jarStream.read(buffer)) > 0) {
        entryBytes.write(buffer, 0, count);
      }
      data = entryBytes.toByteArray();
      entries.put(name, data);
      jarStream.closeEntry();
      
      if ((entryName != null) && entryName.equals(name)) {
        return data;
      }
    }
    return null;
  }
}
