/*
 * Checks that views and a schema written by JarFormatWriter read back through JarFormatReader, and
 * that the reader also copes with archives built by hand: the schema entry placed first, the
 * schema entry missing, and a manifest naming a charset for one entry. The archive helper writes
 * name and text pairs into an in-memory JAR, so the reader sees input that the writer did not
 * produce.
 */
package com.lorvoria.designer.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import com.lorvoria.designer.layout.view.Stylesheet;

public class JarFormatTest
{
    @Test
    public void savedFileWithTwoViewsAndSchemaReadsBack() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JarFormatWriter writer = new JarFormatWriter(out);
        // The accented character checks that text outside ASCII survives the write and the read.
        writer.writeEntry("Main", "<main>\u00e9</main>");
        writer.writeEntry("Second", "<second/>");
        writer.writeSchema("<xs:schema/>");
        writer.close();

        // The reader gets only the written bytes, so this round trip goes through the JAR format
        // alone.
        JarFormatReader reader = new JarFormatReader(new ByteArrayInputStream(out.toByteArray()));
        Stylesheet[] views = reader.readEntries();
        assertEquals(2, views.length);
        assertEquals("Main", views[0].getName());
        assertEquals("<main>\u00e9</main>", views[0].getContent());
        assertEquals("Second", views[1].getName());
        assertEquals("<second/>", views[1].getContent());
        assertEquals("<xs:schema/>", reader.readSchema());
    }

    @Test
    public void schemaFirstStillGivesEveryView() throws Exception
    {
        // The schema entry comes before the views, and the schema is read before the views, so
        // neither the order of entries nor the order of reads may drop a view.
        JarFormatReader reader = new JarFormatReader(archive(null, new String[] {"schema.xsd", "", "A.xsl", "a", "B.xsl", "b"}));
        // An empty schema entry reads back as an empty string rather than failing.
        assertEquals("", reader.readSchema());
        assertEquals(2, reader.readEntries().length);
    }

    @Test
    public void archiveWithoutSchemaEntryFailsOnlyForTheSchema() throws Exception
    {
        JarFormatReader reader = new JarFormatReader(archive(null, new String[] {"A.xsl", "a"}));
        // The name comes back without its ".xsl" ending, and reading views works even though there
        // is no schema entry.
        assertEquals("A", reader.readEntries()[0].getName());
        try
        {
            reader.readSchema();
            // Reached only if readSchema returns normally instead of throwing
            // FileNotFoundException.
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
    }

    @Test
    public void manifestCharsetOverridesUtf8() throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes attributes = new Attributes();
        attributes.putValue("charset", "ISO-8859-1");
        manifest.getEntries().put("A.xsl", attributes);
        // With a manifest the helper writes the text in ISO-8859-1, so the accented letter is a
        // single byte that does not decode as UTF-8; the expected text comes back only if the
        // entry's charset attribute is honoured.
        JarFormatReader reader = new JarFormatReader(archive(manifest, new String[] {"A.xsl", "caf\u00e9"}));
        assertEquals("caf\u00e9", reader.readEntries()[0].getContent());
    }

    /** Name and text pairs; with a manifest, texts are written in ISO-8859-1, else UTF-8. */
    private static ByteArrayInputStream archive(Manifest manifest, String[] entries) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The manifest, when given, is written into the archive with the entries.
        JarOutputStream jar = manifest == null ? new JarOutputStream(out) : new JarOutputStream(out, manifest);
        for (int i = 0; i < entries.length; i += 2)
        {
            jar.putNextEntry(new JarEntry(entries[i]));
            // Each entry's text follows its name in the array, so entries[i] is a name and
            // entries[i + 1] is its content.
            jar.write(entries[i + 1].getBytes(manifest == null ? "UTF-8" : "ISO-8859-1"));
            jar.closeEntry();
        }
        jar.close();
        return new ByteArrayInputStream(out.toByteArray());
    }
}
