/*
 * An image view that renders an element's MathML into an image. The source is looked up by the
 * element's ID in the command handler's element sources and wrapped in angle brackets. loadImage
 * reuses the last rendered image while the source is unchanged. Otherwise it renders synchronously
 * on the calling thread, takes the image size, tells the root view its preferred size changed, and
 * repaints. When rendering returns null, the image type switches to "mathml" and loading is handed
 * to the superclass.
 */
package com.lorvoria.editlive.java2.editor.views;

import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.common.connection.ConnectionContext;
import com.lorvoria.editlive.java2.editor.image.EditorImageView;
import com.lorvoria.editlive.java2.editor.mathml.MathMLRenderer;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;

public class MathMLImageView extends EditorImageView {
    private Element element;
    private MathMLRenderer renderer = null;
    private EditorCommandHandler commandHandler;
    private String lastMathML = null;
    private Image renderedImage;
    private Dimension imageSize = new Dimension(0, 0);

    public MathMLImageView(Element element, EditorCommandHandler commandHandler) {
        super((ConnectionContext) commandHandler.getConnectionSettings(), element);

        this.element = element;
        renderer = new MathMLRenderer();
        this.commandHandler = commandHandler;
    }

    /**
     * Without an ID or a cached entry the result is null; example: a cached "math" becomes
     * "<math>".
     */
    private String getMathMLSource() {
        Object id = getIdAttribute();
        String result = null;
        if (id != null) {
            final String cached = (String) commandHandler.getElementSources().get(id);
            if (cached != null) {
                result = "<" + cached + ">";
            }
        }
        return result;
    }

    private Object getIdAttribute() {
        return element.getAttributes().getAttribute(HTML.Attribute.ID);
    }

    public void loadImage() {
        final String mathML = getMathMLSource();
        // The cached image is reused only for exactly the same source string; any other source
        // clears it so it is rendered again.
        if ((lastMathML != null) && lastMathML.equals(mathML)) {
            super.image = renderedImage;
        }
        else {
            super.image = null;
        }

        if (super.image == null) {
            loaded = false;
            failed = false;
            // A null source leaves the image null and loaded false, with no rendering attempted.
            if (mathML != null) {
                Runnable r = new Runnable() {
                    Object result;

                    public void run() {
                        result = render();
                        applyResult();
                    }

                    public Object render() {
                        if (renderer != null) {
                            return renderer.createImage(mathML, getContainer());
                        }
                        return null;
                    }

                    public void applyResult() {
                        renderedImage = (Image) result;
                        // Recorded even when rendering fails; since the rendered image is then
                        // null, a later load of the same source renders again.
                        lastMathML = mathML;
                        if (renderedImage == null) {
                            fallbackToMathML();
                        } else {
                            if (renderedImage != null) {
                                imageSize = new Dimension(renderedImage.getWidth(getContainer()), renderedImage.getHeight(getContainer()));
                                width = imageSize.width;
                                height = imageSize.height;
                            }

                            // Walks up to the topmost ancestor and calls preferenceChanged only on
                            // it.
                            View check = getParent();
                            while (check != null) {
                                if (check.getParent() == null) {
                                    // let the root view know that the preferred size changed
                                    check.preferenceChanged(null, true, true);
                                }
                                check = check.getParent();
                            }

                            MathMLImageView.super.image = renderedImage;
                            loaded = true;
                            // The image is non-null at this point, so failed ends up false.
                            failed = (MathMLImageView.super.image == null);
                            if (getContainer() != null)
                                getContainer().repaint();
                            refreshView();
                        }
                    }
                };
                // run is called directly, so rendering and the result update finish before
                // loadImage returns.
                r.run();
            }
        }
    }

    public void fallbackToMathML() {
        // The superclass loading then handles the element according to the "mathml" image type.
        imageType = "mathml";
        super.loadImage();
    }
}
