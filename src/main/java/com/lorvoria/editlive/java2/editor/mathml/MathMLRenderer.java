package com.lorvoria.editlive.java2.editor.mathml;

import java.awt.Component;
import java.awt.Image;

import net.sourceforge.jeuclid.MathMLParserSupport;
import net.sourceforge.jeuclid.MutableLayoutContext;
import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.context.Parameter;
import net.sourceforge.jeuclid.converter.Converter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Renders MathML source to an image with JEuclid, in the component's font size.
 */
public class MathMLRenderer
{
    private static Log log = LogFactory.getLog(MathMLRenderer.class);

    /**
     * Returns null when the source does not parse or cannot be rendered (also when JEuclid's
     * classes cannot be linked, such as without the jdk.xml.dom module).
     */
    public Image createImage(String mathML, Component c)
    {
        try
        {
            Document document = MathMLParserSupport.parseString(mathML);
            MutableLayoutContext context = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
            if (c != null && c.getFont() != null)
            {
                context.setParameter(Parameter.MATHSIZE, Float.valueOf(c.getFont().getSize2D()));
            }
            return Converter.getInstance().render(document, context);
        }
        catch (Exception | LinkageError e)
        {
            log.info("Failed to render MathML: " + e);
            return null;
        }
    }
}
