/*
 * Writes stylesheets and a schema as UTF-8 JAR entries in the layout JarFormatReader reads back.
 * Entries go out in call order, and close must be called to finish the archive.
 */
package com.lorvoria.designer.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class JarFormatWriter extends ArchiveEntryNames {
  private JarOutputStream jarOutput;
  private Manifest manifest = new Manifest();

  /**
   * The empty manifest has no charset attributes, so JarFormatReader decodes these entries with
   * its UTF-8 default.
   */
  public JarFormatWriter(OutputStream os) throws IOException {
    //Entries are always written as UTF-8
    jarOutput = new JarOutputStream(new BufferedOutputStream(os), manifest);
  }

  public void writeEntry(String name, String content) throws IOException {
    writeBytes(toXslName(name), content.getBytes("UTF-8"));
  }

  public void writeSchema(String schema) throws IOException {
    writeBytes(getSchemaName(), schema.getBytes("UTF-8"));
  }

  private void writeBytes(String name, byte[] data) throws IOException {
    JarEntry entry = new JarEntry(name);
    jarOutput.putNextEntry(entry);
    jarOutput.write(data);
    jarOutput.closeEntry();
  }

  public void close() throws IOException {
    jarOutput.flush();
    jarOutput.close();
  }
}
