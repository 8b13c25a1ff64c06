/*
 * Draws an HTML img element in a Swing text editor. It loads the picture through
 * HttpResourceLoader from the SRC resolved against the document base, and shows a placeholder icon
 * with alt text while loading or after a failure. Work is driven by the int flags bitmask, changed
 * only while holding the view's lock: the constructor and changedUpdate set the reload bits, and
 * ensureLoaded, called first by paint, sizing and attribute queries, clears them by reloading the
 * image, sizing it and recomputing attributes. A cached image is used at once; otherwise
 * ImageLoadTask, handed to the loader, stores the result later and asks for layout again through
 * refreshView. ImageUpdateObserver follows AWT loading progress to adjust the size, repaint, or
 * fall back to the placeholder on error.
 */
package com.lorvoria.editlive.java2.editor.image;

import com.lorvoria.editlive.common.connection.ConnectionContext;
import com.lorvoria.editlive.java2.ContentUtils;
import com.lorvoria.editlive.java2.editor.views.ImageViewSupport;
import com.lorvoria.editlive.java2.http.HttpResourceLoader;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EditorImageView extends View implements ImageViewSupport {

    // bits of flags
    private static final int LOADING_FLAG = 1;
    /**
     * Set by computeAttributes when the enclosing A attribute set defines HREF; a link gets a
     * default border of 2 instead of 0.
     */
    private static final int LINK_FLAG = 2;
    /**
     * Set by updateSize when the element has a positive WIDTH or HEIGHT attribute; while set,
     * updates from the observer do not overwrite that dimension.
     */
    private static final int WIDTH_FLAG = 4;
    private static final int HEIGHT_FLAG = 8;
    /**
     * Makes the next ensureLoaded call computeAttributes; set on a parent change and after an
     * asynchronous load.
     */
    private static final int RELOAD_FLAG = 0x10;
    /**
     * Makes the next ensureLoaded call resetState, which drops the image and loads it again.
     */
    private static final int RELOAD_IMAGE_FLAG = 0x20;
    /**
     * When set, ImageLoadTask wraps the finished image in an ImageIcon before sizing it.
     */
    private static final int SYNC_LOAD_FLAG = 0x40;

    /**
     * When true, partial-pixel updates repaint after repaintDelay milliseconds.
     */
    private static boolean animated = false;
    private static int repaintDelay = 100;
    /**
     * Shared by every instance and filled on first use by loadIcons.
     */
    private static Icon delayedIcon;
    private static Icon failedIcon;

    private static Log log = LogFactory.getLog("com.lorvoria.editlive.java2.editor.image.LorvoriaImageView");

    /**
     * The loader of the current load; loadImage cancels it before starting another.
     */
    private HttpResourceLoader loader = null;


    /**
     * Both reload bits are set so that the first ensureLoaded loads the image and computes
     * attributes; the constructor itself loads nothing.
     */
    public EditorImageView(ConnectionContext context, Element element) {
        super(element);
        this.context = context;
        bounds = new Rectangle();
        imageObserver = new ImageUpdateObserver();
        flags = RELOAD_FLAG | RELOAD_IMAGE_FLAG;
    }

    public String getAltText() {
        return (String)getElement().getAttributes().getAttribute(HTML.Attribute.ALT);
    }

    /**
     * Without a document base the SRC must be an absolute URL; with a base it is resolved through
     * ContentUtils. A missing SRC or a malformed result gives null, and a malformed result is also
     * logged.
     */
    public URL getImageUrl() {
        String imageSrcAttr = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);
        if(imageSrcAttr == null) return null;
        URL retVal = null;
        URL base = ((HTMLDocument)getDocument()).getBase();
        if(base == null) {
            try {
                retVal = new URL(imageSrcAttr);
            } catch (MalformedURLException ex) {
                log.error("Failed to create image url.", ex);
            }
        } else {
            String baseString = base.toString();
            try {
                retVal = new URL(ContentUtils.resolveUrl(baseString, imageSrcAttr));
            } catch (MalformedURLException ex) {
                log.error("Failed to create image url.", ex);
            }
        }
        return retVal;
    }

    /**
     * Either icon is null if UIManager supplies none.
     */
    public Icon getFailedIcon() {
        loadIcons();
        return failedIcon;
    }

    public Icon getDelayedIcon() {
        loadIcons();
        return delayedIcon;
    }

    /**
     * May start a load through ensureLoaded; during an asynchronous load the result is null until
     * ImageLoadTask stores the image.
     */
    public Image getImage() {
        ensureLoaded();
        return image;
    }

    public boolean shouldRepaintIcon() {
        return (flags & SYNC_LOAD_FLAG) != 0;
    }

    protected StyleSheet getStyleSheet() {
        HTMLDocument doc = (HTMLDocument) getDocument();
        return doc.getStyleSheet();
    }

    public AttributeSet getAttributes() {
        ensureLoaded();
        return attributes;
    }

    public String getToolTipText(float x, float y, Shape allocation) {
        return getAltText();
    }

    /**
     * BORDER defaults to 2 for links and 0 otherwise. Each inset is the space attribute plus the
     * border. Example: HSPACE=5, BORDER=3 gives left and right insets of 8.
     */
    protected void computeAttributes() {
        attributes = getStyleSheet().getViewAttributes(this);
        border = (short)getIntAttribute(HTML.Attribute.BORDER, isLink() ? 2 : 0);
        // A missing image with no border still gets a 1 pixel outline around the placeholder.
        if(border == 0 && image == null) border = 1;
        leftInset = rightInset = (short)(getIntAttribute(HTML.Attribute.HSPACE, 0) + border);
        bottomInset = topInset = (short)(getIntAttribute(HTML.Attribute.VSPACE, 0) + border);
        foreground = ((StyledDocument)getDocument()).getForeground(getAttributes());
        AttributeSet elementAttributes = getElement().getAttributes();
        Object alignObject = null;
        // An HTML ALIGN attribute wins over CSS vertical-align; unrecognised values keep the
        // bottom alignment of 1.0.
        if(elementAttributes.isDefined(HTML.Attribute.ALIGN))
            alignObject = elementAttributes.getAttribute(HTML.Attribute.ALIGN);
        if(alignObject == null)
            alignObject = attributes.getAttribute(CSS.Attribute.VERTICAL_ALIGN);
        alignment = 1.0F;

	if (alignObject != null) {
	    String alignString = alignObject.toString();
	    if("top".equals(alignString)) {
		alignment = 0.0F;
	    } else if("middle".equals(alignString)) {
		alignment = 0.5F;
	    } else if("right".equals(alignString)) {
		floating = true;
		floatLeft = false;
		alignment = 0.0F;
	    } else if("left".equals(alignString)) {
		floating = true;
		floatLeft = true;
		alignment = 0.0F;
	    } else if("bottom".equals(alignString)) {
		floating = false;
		alignment = 1.0F;
	    }
	} else {
	    floating = false;
	}

	// A CSS float of left or right then sets floating and its side, overriding what ALIGN chose.
	Object floatObj = attributes.getAttribute(CSS.Attribute.FLOAT);
	if (floatObj != null) {

	    String floatString = floatObj.toString();

	    if (floatString.equals("left")) {
		floating = true;
		floatLeft = true;
	    } else if (floatString.equals("right")) {
		floating = true;
		floatLeft = false;
	    }
	}


        AttributeSet attrSet = (AttributeSet)elementAttributes.getAttribute(HTML.Tag.A);
        if(attrSet != null && attrSet.isDefined(HTML.Attribute.HREF)) {
            synchronized(this) {
                flags |= LINK_FLAG;
            }
        } else {
            synchronized(this) {
                flags &= ~LINK_FLAG;
            }
        }
    }

    /**
     * The container is cached for painting and repaints, and a new parent forces attributes to be
     * computed again, since style attributes come from the style sheet.
     */
    public void setParent(View parentView) {
        View oldParent = getParent();
        super.setParent(parentView);
        container = parentView != null ? getContainer() : null;
        if(oldParent != parentView)
            synchronized(this) {
                flags |= RELOAD_FLAG;
            }
    }

    /**
     * Any attribute change reloads the image and requests a new layout on both axes.
     */
    public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
        super.changedUpdate(e, a, f);
        synchronized(this) {
            flags |= RELOAD_FLAG | RELOAD_IMAGE_FLAG;
        }
        preferenceChanged(null, true, true);
    }

    /**
     * Order matters: highlights and border are drawn first, then the clip is narrowed to the inner
     * rectangle for the content, and the clip is restored at the end.
     */
    public void paint(Graphics g, Shape a) {
        ensureLoaded();
        Rectangle rect = a instanceof Rectangle ? (Rectangle)a : a.getBounds();
        Image image = getImage();
        Rectangle clip = g.getClipBounds();
        // Remembered so that repaintBounds can repaint this area from the observer.
        bounds.setBounds(rect);

        paintHighlights(g, a);

        paintBorder(g, rect);
        // The inner clip is set only when a clip exists, because the same clip is used to restore
        // the graphics afterwards.
        if(clip != null)
            g.clipRect(rect.x + leftInset, rect.y + topInset, (rect.width - leftInset) - rightInset, (rect.height - topInset) - bottomInset);
        // While the load is pending, only the delayed icon is shown.
        if(!loaded) {
            Icon icon = getDelayedIcon();
            if(icon != null) {
                icon.paintIcon(getContainer(), g, rect.x + leftInset, rect.y + topInset);
            }
        } else if(failed || image == null) {
            Icon icon = getFailedIcon();
            if(icon != null)
                icon.paintIcon(getContainer(), g, rect.x + leftInset, rect.y + topInset);
            View altView = getAltView();
	    if(altView != null && ((flags & WIDTH_FLAG) == 0 ||
               width > 38)) {
		// The alt text goes right of the 38 pixel icon, unless an explicit
		// width leaves no room for it.
		altView.paint(g, new Rectangle(rect
                    .x + leftInset + 38, rect.y + topInset,
						 (rect.width - leftInset - rightInset) - 38, (rect.height - topInset) - bottomInset));
            }
        } else
        if(image != null && imageObserver != null)
            g.drawImage(image, rect.x + leftInset, rect.y + topInset, (rect.width - rightInset) - leftInset, (rect
                    .height - bottomInset) - topInset, imageObserver);
        else
        if(log.isWarnEnabled())
            log.warn("Couldn't paint image.  image=" + image + "imageObserver=" + imageObserver);

/*paint the selection rect */
        if(container instanceof JTextComponent) {
            JTextComponent cpt = (JTextComponent)container;
            int selStart = cpt.getSelectionStart();
            int selEnd = cpt.getSelectionEnd();
            int startOffset = getStartOffset();
            int endOffset = getEndOffset();

            // The overlay is drawn only when the selection covers the whole element, using the
            // selection colour at alpha 100 of 255.
            if((selStart <= startOffset && selEnd >= endOffset)) {
                Color selColor = cpt.getSelectionColor();
                g.setColor(new Color(selColor.getRed(), selColor.getGreen(), selColor.getBlue(), 100));
                g.fillRect(rect.x + leftInset, rect.y + topInset, width, height);
            }
        }
        if(clip != null)
            g.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    private void paintHighlights(Graphics g, Shape shape) {
        if(container instanceof JTextComponent) {
            JTextComponent tc = (JTextComponent)container;
            Highlighter h = tc.getHighlighter();
            if(h instanceof LayeredHighlighter)
                ((LayeredHighlighter)h).paintLayeredHighlights(g, getStartOffset(), getEndOffset(), shape, tc, this);
        }
    }

    /**
     * Draws border nested rectangles, each one pixel further in; xOffset and yOffset keep the
     * HSPACE and VSPACE gap outside the border. Example: border 2 and HSPACE 3 give leftInset 5,
     * xOffset 3, and rectangles starting at x+3 and x+4.
     */
    private void paintBorder(Graphics g, Rectangle rect) {
        Color color = foreground;
        if(border > 0 && color != null) {
            int xOffset = leftInset - border;
            int yOffset = topInset - border;
            g.setColor(color);
            int border = this.border;
            for(int counter = 0; counter < border; counter++) {
                g.drawRect(rect.x + xOffset + counter, rect.y + yOffset + counter, rect.width - counter - counter
                        - xOffset - xOffset - 1, rect.height - counter - counter - yOffset - yOffset - 1);
            }
        }
    }

    /**
     * An explicit WIDTH or HEIGHT attribute wins. Otherwise the image
     * size is used. Without an image, the alt text span is added to the placeholder size.
     */
    public float getPreferredSpan(int axis) {
        // Example: a 100 by 50 image with border 0 and HSPACE 5 gives an X span of 110 and a Y
        // span of 50.
        ensureLoaded();
        if(axis == X_AXIS && (flags & WIDTH_FLAG) == WIDTH_FLAG) {
            getChildPreferredSpan(axis);
            return width + leftInset + rightInset;
        }
        if(axis == Y_AXIS && (flags & HEIGHT_FLAG) == HEIGHT_FLAG) {
            getChildPreferredSpan(axis);
            return height + topInset + bottomInset;
        }
        if(getImage() != null)
            switch(axis) {
                case X_AXIS:
                    return width + leftInset + rightInset;

                case Y_AXIS:
                    return height + topInset + bottomInset;
            }
        else
        {
            View altView = getAltView();
            float span = 0.0F;
            if(altView != null)
                span = altView.getPreferredSpan(axis);
            switch(axis) {
                case X_AXIS:
                    // Without an image, the span is the 38 pixel placeholder plus insets plus the
                    // alt text span.
                    return span + (width + leftInset + rightInset);

                case Y_AXIS:
                    return span + (height + topInset + bottomInset);
            }
        }
        // Only X_AXIS and Y_AXIS are valid.
        throw new IllegalArgumentException("Invalid axis: " + axis);
    }

    /**
     * Only the vertical axis uses the alignment from computeAttributes.
     */
    public float getAlignment(int axis) {
        switch(axis) {
            default:
                return super.getAlignment(axis);
            case Y_AXIS:
		return alignment;
        }
    }

    /**
     * Returns a zero-width rectangle at the left edge for the start offset or at the right edge
     * for the end offset, and null for positions outside the element.
     */
    public Shape modelToView(int pos, Shape a, Position.Bias bias)
            throws BadLocationException {
        int p0 = getStartOffset();
        int p1 = getEndOffset();
        if(pos >= p0 && pos <= p1) {
            Rectangle r = a.getBounds();
            if(pos == p1)
                r.x += r.width;
            r.width = 0;
            return r;
        }
        return null;
    }

    /**
     * Any x left of the allocation's right edge maps to the start offset with forward bias; past
     * it, to the end offset with backward bias.
     */
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        Rectangle alloc = (Rectangle)a;
        if(x < alloc.x + alloc.width) {
            bias[0] = Position.Bias.Forward;
            return getStartOffset();
        } else {
            bias[0] = Position.Bias.Backward;
            return getEndOffset();
        }
    }

    /**
     * Only the alt view is sized, to the space right of the 38 pixel icon. Example: width 100 and
     * insets of 1 each leave 60.
     */
    public void setSize(float width, float height) {
        ensureLoaded();
        Image image = getImage();
        if(image == null) {
            View view = getAltView();
            if(view != null)
                view.setSize(Math.max(0.0F, width - (float)(38 + leftInset + rightInset)), Math
                        .max(0.0F, height - (float)(topInset + bottomInset)));
        }
    }

    /**
     * Returns null if the resource is missing or empty.
     */
    public static Icon loadFailedIcon() throws IOException {
        return loadIcon("icons/image-failed.gif");
    }

    /**
     * Any previous loader is cancelled before a new one starts. A cached image resolves here
     * synchronously and clears LOADING_FLAG. Otherwise ImageLoadTask finishes the load later. A
     * null URL leaves the image null and counts as a failed load.
     */
    protected void loadImage() {
        URL url = getImageUrl();
        Image image = null;
        if(url != null) {
            // The old loader is cancelled before being replaced.
            if(loader != null) loader.cancel();
            loadTask = new ImageLoadTask();
            loader = new HttpResourceLoader(context, url, loadTask);
            if(loader.isCached(url)) {
                image = loader.getCachedImage(url);
                loaded = true;
                failed = image == null;
                synchronized(this) {
                    flags &= ~LOADING_FLAG;
                }
            } else {
                loaded = false;
                failed = false;
                // The task reads the image from this loader when it runs.
                loadTask.setLoader(loader);
                loader.start();
            }
        } else {
            loaded = true;
            failed = true;
        }
        // For an asynchronous load this stays null until ImageLoadTask sets it.
        this.image = image;
    }

    /**
     * Example: WIDTH=200 with no HEIGHT, and a height still unknown to AWT (-1), gives 200 by 38
     * until the observer reports the real height.
     */
    protected void updateSize() {
        int newWidth = 0;
        int newHeight = 0;
        int dynFlags = 0;
        Image image = getImage();
        if(image != null) {
            newWidth = getIntAttribute(HTML.Attribute.WIDTH, -1);
            if(newWidth > 0)
                dynFlags |= WIDTH_FLAG;
            newHeight = getIntAttribute(HTML.Attribute.HEIGHT, -1);
            if(newHeight > 0)
                dynFlags |= HEIGHT_FLAG;
            if(newWidth <= 0) {
                newWidth = image.getWidth(imageObserver);
                if(newWidth <= 0)
                    newWidth = 38;
            }
            if(newHeight <= 0) {
                newHeight = image.getHeight(imageObserver);
                if(newHeight <= 0)
                    newHeight = 38;
            }
            // With an explicit dimension the image is prepared at the scaled size; otherwise at
            // its natural size.
            if((dynFlags & (WIDTH_FLAG | HEIGHT_FLAG)) != 0)
                Toolkit.getDefaultToolkit().prepareImage(image, newWidth, newHeight, imageObserver);
            else
                Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, imageObserver);
            boolean fireChanged = false;
            synchronized(this) {
                // A null field here means the observer's error path cleared the image after it was
                // read above; the alt view is then created.
                if(this.image != null) {
                    if((dynFlags & WIDTH_FLAG) == WIDTH_FLAG || width == 0)
                        width = newWidth;
                    if((dynFlags & HEIGHT_FLAG) == HEIGHT_FLAG || height == 0)
						height = newHeight;
                } else {
                    fireChanged = true;
                    if((dynFlags & WIDTH_FLAG) == WIDTH_FLAG)
                        width = newWidth;
                    if((dynFlags & HEIGHT_FLAG) == HEIGHT_FLAG)
                        height = newHeight;
                }
                flags |= dynFlags;
                // Clearing LOADING_FLAG lets later observer updates trigger refreshView.
                flags &= ~LOADING_FLAG;
            }
            if(fireChanged)
                createAltView();
        } else {
            // No image: a 38 by 38 placeholder with at least a 1 pixel border and the alt text.
            width = height = 38;
            adjustForNoBorder();
            createAltView();
        }
    }

    /**
     * Without ALT text, altView is left as it was.
     */
    private void createAltView() {
        String altText = getAltText();
        if(altText != null) {
            View altTextView = new AltTextView(this, getElement(), altText);
            synchronized(this) {
                altView = altTextView;
            }
        }
    }

    /**
     * Read under the lock because the loader thread can replace altView. It is attached to this
     * view's parent on first use so it can resolve attributes and painting.
     */
    private View getAltView() {
        View retView;
        synchronized(this) {
            retView = altView;
        }
        if(retView != null && retView.getParent() == null)
            retView.setParent(getParent());
        return retView;
    }

    /**
     * preferenceChanged and the repaint run on the event dispatch thread; calls from other threads
     * are queued there.
     */
    protected void refreshView() {
        if(SwingUtilities.isEventDispatchThread()) {
            preferenceChanged(null, true, true);
            if(getContainer() != null)
                getContainer().repaint();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    preferenceChanged(null, true, true);
                    if(getContainer() != null)
                        getContainer().repaint();
                }

            });
        }
    }

    private void repaintBounds(long delay) {
        if(container != null && bounds != null)
            container.repaint(delay, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * The resource is looked up relative to Swing's own ImageView class and copied fully into
     * memory; an empty resource gives null with a warning.
     */
    private static Icon loadIcon(String resource) throws IOException {
        InputStream in = null;
        try {
            in = Class.forName("javax.swing.text.html.ImageView").getResourceAsStream(resource);
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        if(in == null)
            return null;
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        byte buf[] = new byte[1024];
        int n;
        while((n = bis.read(buf)) > 0)
            baos.write(buf, 0, n);
        bis.close();
        baos.flush();
        byte image[] = baos.toByteArray();
        if(image.length == 0) {
            log.warn("warning: " + resource + " is zero-length");
            return null;
        } else {
            return new ImageIcon(image);
        }
    }

    /**
     * Each icon is fetched from UIManager only while it is still null; an exception is reported
     * and leaves them as they are.
     */
    private void loadIcons() {
        try {
            if(delayedIcon == null)
                delayedIcon = UIManager.getIcon("html.pendingImage");
            if(failedIcon == null)
                failedIcon = UIManager.getIcon("html.missingImage");
        } catch(Exception e) {
            System.err.println("ImageView: Couldn't load image icons");
        }
    }

    /*Returns the value for an specified integer attribute (e.g. HEIGHT)*/
    private int getIntAttribute(HTML.Attribute name, int defaultValue) {
        AttributeSet attr = getElement().getAttributes();
        int result;
        if(attr.isDefined(name)) {
            String value = (String)attr.getAttribute(name);
            if(value == null || value.equals(""))
                result = defaultValue;
            else
            try {
                result = Math.max(0, Integer.parseInt(value));
            } catch(NumberFormatException x) {
                result = defaultValue;
            }
        } else {
            result = defaultValue;
        }
        return result;
    }

    private void ensureLoaded() {
        // The image is reloaded before attributes are computed, so the border rule in
        // computeAttributes sees whether an image is present.
        if((flags & RELOAD_IMAGE_FLAG) != 0)
            resetState();
        if((flags & RELOAD_FLAG) != 0) {
            synchronized(this) {
                // Cleared before computeAttributes because that method calls getAttributes, which
                // calls ensureLoaded again; clearing first stops the recursion.
                flags &= ~RELOAD_FLAG;
            }
            computeAttributes();
        }
    }

    private void resetState() {
        synchronized(this) {
            // OR then XOR sets LOADING_FLAG and clears the other three bits, whatever their
            // previous state. Example: 0x3C becomes 0x11, with only LOADING_FLAG and RELOAD_FLAG
            // left set.
            flags |= LOADING_FLAG | RELOAD_IMAGE_FLAG | WIDTH_FLAG | HEIGHT_FLAG;
            flags ^= RELOAD_IMAGE_FLAG | WIDTH_FLAG | HEIGHT_FLAG;
            image = null;
            width = height = 0;
        }
        loadImage();
        updateSize();
    }

    private boolean isLink() {
        return (flags & LINK_FLAG) == LINK_FLAG;
    }

    private float getChildPreferredSpan(int axis) {
        if(getImage() == null) {
            View view = getAltView();
            if(view != null)
                return view.getPreferredSpan(axis);
        }
        return 0.0F;
    }

    /**
     * Adds one pixel to each inset only when there was no border, so repeated calls do not grow
     * it.
     */
    private void adjustForNoBorder() {
        if(border == 0) {
            border = 1;
            leftInset += border;
            rightInset += border;
            bottomInset += border;
            topInset += border;
        }
    }

    public boolean isFloating() {
        return floating;
    }

    public boolean isFloatLeft() {
        return floatLeft;
    }

    /**
     * Runs when the asynchronous image load has finished.
     */
    private class ImageLoadTask implements Runnable {

        private HttpResourceLoader loader = null;

        public ImageLoadTask() {
        }

        public void setLoader(HttpResourceLoader loader) {
            this.loader = loader;
        }

        /**
         * Stores the result, clears LOADING_FLAG, sizes the image, then asks for a new layout. A
         * null image from the loader counts as a failed load.
         */
        public void run() {
            image = loader.getImage();
            loaded = true;
            failed = image == null;
            if(image != null && shouldRepaintIcon()) {
                // setImage waits until the image has loaded
                ImageIcon icon = new ImageIcon();
                icon.setImage(image);
            }
            synchronized(EditorImageView.this) {
                flags &= ~LOADING_FLAG;
                // The border and insets were set for the placeholder, so they are computed again.
                flags |= RELOAD_FLAG;
            }
            updateSize();
            Document document = getDocument();
            try {
                // The document's read lock is held around refreshView, which on the event thread
                // runs preferenceChanged directly.
                if(document instanceof AbstractDocument)
                    ((AbstractDocument)document).readLock();
                refreshView();
            }
            finally {
                if(document instanceof AbstractDocument)
                    ((AbstractDocument)document).readUnlock();
            }
        }
    }

    /**
     * imageUpdate returns true to keep receiving AWT updates and false to stop.
     */
    protected class ImageUpdateObserver implements ImageObserver {
        public ImageUpdateObserver() {
        }

        public boolean imageUpdate(Image img, int infoFlags, int x, int y, int newWidth, int newHeight) {
            // Updates for an image this view no longer holds are dropped.
            if(image == null || image != img)
                return false;
            // On error or abort the image is dropped and the 38 pixel placeholder is used for any
            // dimension without an explicit attribute.
            if((infoFlags & (ERROR | ABORT)) != 0) {
                repaintBounds(0);
                synchronized(EditorImageView.this) {
                    if(image == img) {
                        image = null;
                        if((flags & WIDTH_FLAG) != WIDTH_FLAG)
                            width = 38;
                        if((flags & HEIGHT_FLAG) != HEIGHT_FLAG)
                            height = 38;
                        adjustForNoBorder();
                    }
                    // During a load, updateSize takes care of the alt view and layout, so nothing
                    // more is done here.
                    if((flags & LOADING_FLAG) == LOADING_FLAG)
                        return false;
                }
                createAltView();
                refreshView();
                return false;
            }
            short changed = 0;
            if((infoFlags & HEIGHT) != 0)
                changed |= 1;
            if((infoFlags & WIDTH) != 0)
                changed |= 2;
            synchronized(EditorImageView.this) {
                if(image != img)
                    return false;
                if((changed & 1) == 1 && (flags & WIDTH_FLAG) == 0)
                    width = newWidth;
                if((changed & 2) == 2 && (flags & HEIGHT_FLAG) == 0)
                    height = newHeight;
                // While still loading, the new size is stored without a relayout; updateSize does
                // that later.
                if((flags & LOADING_FLAG) == LOADING_FLAG)
                    return true;
            }
            if(changed != 0) {
                Document document = getDocument();
                try {
                    if(document instanceof AbstractDocument)
                        ((AbstractDocument)document).readLock();
                    refreshView();
                }
                finally {
                    if(document instanceof AbstractDocument)
                        ((AbstractDocument)document).readUnlock();
                }
                return true;
            } else
            if((infoFlags & (FRAMEBITS | ALLBITS)) != 0)
                repaintBounds(0);
            else
            if((infoFlags & SOMEBITS) != 0 && animated)
                repaintBounds(repaintDelay);
            // Keeps observing until ALLBITS reports the image complete.
            return (infoFlags & ALLBITS) == 0;
        }
    }

    /**
     * Shows the alt string as if it were inline text. Its offsets run from 0 to the string length,
     * independent of the document.
     */
    private static class AltTextView extends InlineView {

        private Segment segment;
        private Color cachedForeground;
        private final EditorImageView imageView;

        AltTextView(EditorImageView ev, Element e, String altText) {
            super(e);
            this.imageView = ev;
            setText(altText);
        }

        public void setText(String text) {
            segment = new Segment(text.toCharArray(), 0, text.length());
        }

        public void paint(Graphics graphics, Shape shape) {
            GlyphView.GlyphPainter painter = getGlyphPainter();
            if(painter != null) {
                graphics.setColor(getForeground());
                painter.paint(this, graphics, shape, getStartOffset(), getEndOffset());
            }
        }

        /**
         * Reuses one Segment and moves its window; a range outside the text throws.
         */
        public Segment getText(int position, int end) {
            if(position < 0 || end > segment.array.length)
                throw new RuntimeException("ImageLabelView: Stale view");
            segment.offset = position;
            segment.count = end - position;
            return segment;
        }

        public int getStartOffset() {
            return 0;
        }

        public int getEndOffset() {
            return segment.array.length;
        }

        /**
         * Returning itself means the alt text is never split across lines.
         */
        public View breakView(int axis, int offset, float pos, float len) {
            return this;
        }

        /**
         * The colour comes from the parent's attributes and is cached once found; with no parent,
         * null is returned and nothing is cached.
         */
        public Color getForeground() {
            if(cachedForeground == null) {
                View parent = getParent();
                if(parent == null)
                    return null;
                Document document = getDocument();
                AttributeSet attr = parent.getAttributes();
                if(attr != null && document instanceof StyledDocument)
                    cachedForeground = ((StyledDocument)document).getForeground(attr);
            }
            return cachedForeground;
        }
    }

    private Container container;
    /**
     * The rectangle last painted, used by repaintBounds.
     */
    private Rectangle bounds;
    private Color foreground;
    /**
     * Each inset below already includes this border width.
     */
    private short border;
    private short leftInset;
    private short rightInset;
    private short topInset;
    private short bottomInset;
    private ImageObserver imageObserver;
    protected Image image;
    /**
     * Content size without insets; 38 stands for the placeholder.
     */
    protected int width;
    protected int height;
    private View altView;
    private float alignment;
    protected boolean loaded;
    protected boolean failed;
    /** The kind of image loaded, such as "mathml" for an equation's server image; all load alike. */
    protected String imageType;
    private ImageLoadTask loadTask;

    private ConnectionContext context;
    private boolean floating;
    private boolean floatLeft;
    /**
     * Bitmask of the *_FLAG bits, changed only while holding this view's lock.
     */
    protected int flags;

    private AttributeSet attributes;
}
