/*
 * Checks that load returns a file: URL's text unchanged, and that for a missing file load gives
 * null while fetch throws IOException.
 */
package com.lorvoria.editlive.java2.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class RemoteConfigLoaderTest
{
    @Test
    public void readsFileUrlAndReportsMissingOne() throws Exception
    {
        File file = File.createTempFile("config", ".xml");
        try
        {
            // Stored as ISO-8859-1, the é is one byte that UTF-8 decoding would not read back as
            // é.
            String text = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><c>caf\u00e9</c>";
            Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
            assertEquals(text, new RemoteConfigLoader().load(file.toURI().toString()));
        }
        finally
        {
            file.delete();
        }
        // The deleted file's URI now names nothing.
        String missing = file.toURI().toString();
        assertNull(new RemoteConfigLoader().load(missing));
        try
        {
            new RemoteConfigLoader().fetch(missing);
            fail();
        }
        catch (IOException expected)
        {
        }
    }
}
