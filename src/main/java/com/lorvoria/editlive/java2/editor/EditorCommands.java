package com.lorvoria.editlive.java2.editor;

import com.lorvoria.editlive.EditLiveBean;
import com.lorvoria.editlive.common.ActionTarget;
import com.lorvoria.editlive.common.CommandEvent;
import com.lorvoria.editlive.common.EditorCommandHandler;
import com.lorvoria.editlive.java2.editor.content.CustomProperties;
import com.lorvoria.editlive.java2.editor.image.HtmlElementUtil;
import com.lorvoria.editlive.java2.editor.image.ImageDialog;
import com.lorvoria.editlive.languages.Languages;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;
import javax.swing.undo.CompoundEdit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The editing commands of ActionHandler's default actions, carried out on the design view of a
 * pane when no target has handled them: Swing's editor actions where one does the job, a plain
 * dialog where the user must give a value. It also sends the signals that keep the toggles,
 * lists and enabled states in step with the caret.
 */
public class EditorCommands
{
    private static final Log log = LogFactory.getLog(EditorCommands.class);

    private static final String[] SYMBOLS = {"\u00a9", "\u00ae", "\u2122", "\u00a7", "\u00b6", "\u2020", "\u2022", "\u2026", "\u00b0", "\u00b1", "\u00d7", "\u00f7", "\u00bd", "\u00bc", "\u00be", "\u20ac", "\u00a3", "\u00a5", "\u00a2", "\u00ab", "\u00bb", "\u2013", "\u2014", "\u2190", "\u2192", "\u2191", "\u2193", "\u03b1", "\u03b2", "\u03c0", "\u03a9", "\u221e", "\u2264", "\u2265", "\u2260"};

    private EPane pane;
    /** The file last opened or saved, and the URL last opened or saved by WebDAV. */
    private File file;
    private String davUrl;
    /** The signals sent last, by the group they belong to, so that only changes are sent. */
    private Map signals = new HashMap();
    /** The document the signals were sent for. */
    private Object signalled;
    private StyleSheet gridlines = new StyleSheet();

    public EditorCommands(EPane pane)
    {
        this.pane = pane;
    }

    private EditorDocument doc()
    {
        return pane.document;
    }

    /**
     * Carries out the command of the event. Returns false when it is none of these.
     */
    public boolean execute(CommandEvent e)
    {
        // The edits of one command are undone as one: the first of them puts them in the undo list.
        final CompoundEdit edits = new CompoundEdit();
        final EditorDocument document = doc();
        UndoableEditListener first = new UndoableEditListener()
        {
            public void undoableEditHappened(UndoableEditEvent u)
            {
                document.removeUndoableEditListener(this);
                pane.undoManager.addEdit(edits);
            }
        };
        if (document != null)
        {
            document.addUndoableEditListener(first);
        }
        try
        {
            if (!doCommand(e))
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            log.error("Command " + e + " failed.", ex);
        }
        finally
        {
            edits.end();
            if (document != null)
            {
                document.removeUndoableEditListener(first);
            }
        }
        // The undo state is sent again now that the command's edit has ended.
        pane.updateEditState();
        sendCaretState();
        return true;
    }

    private boolean doCommand(CommandEvent e) throws Exception
    {
        String value = e.getStringValue();
        switch (e.getCommandId())
        {
            case 40: run(new StyledEditorKit.BoldAction(), null); break;
            case 39: run(new StyledEditorKit.ItalicAction(), null); break;
            case 38: run(new StyledEditorKit.UnderlineAction(), null); break;
            case 109: toggle(StyleConstants.StrikeThrough); break;
            case 99: setScript(String.valueOf(pane.getEditorKit().getInputAttributes().getAttribute(CSS.Attribute.VERTICAL_ALIGN)).startsWith("sup") ? "baseline" : "super"); break;
            case 100: setScript(StyleConstants.isSubscript(pane.getEditorKit().getInputAttributes()) ? "baseline" : "sub"); break;
            case 104: removeFormatting(); break;
            case 75: if (value != null) run(new StyledEditorKit.FontFamilyAction("", value), value); break;
            case 74: if (value != null) run(new StyledEditorKit.FontSizeAction("", 0), String.valueOf(getPointSize(value))); break;
            case 76: if (value != null) setStyle(value); break;
            case 70: if (value != null) run(new StyledEditorKit.ForegroundAction("", doc().getStyleSheet().stringToColor(value)), value); break;
            case 110: if (value != null) setHighlight(value); break;
            case 36: run(new StyledEditorKit.AlignmentAction("", StyleConstants.ALIGN_LEFT), null); break;
            case 37: run(new StyledEditorKit.AlignmentAction("", StyleConstants.ALIGN_CENTER), null); break;
            case 35: run(new StyledEditorKit.AlignmentAction("", StyleConstants.ALIGN_RIGHT), null); break;
            case 64: setList(HTML.Tag.OL); break;
            case 65: setList(HTML.Tag.UL); break;
            case 72: indent(); break;
            case 73: outdent(); break;
            case 77: findText(); break;
            case 47: insertSymbol(); break;
            case 235: insertComment(); break;
            case 67: pane.getEditorKit().insertHTML(doc(), pane.xmlArea.getCaretPosition(), "<hr>", 0, 0, HTML.Tag.HR); break;
            case 68: editLink(); break;
            case 69: editBookmark(); break;
            case 60: insertImage(false); break;
            case 61: insertImage(true); break;
            case 59: insertTable(); break;
            case 51: insertRow(); break;
            case 50: insertColumn(); break;
            case 52: insertCell(); break;
            case 53: insertColumn(); insertRow(); break;
            case 55: removeElement(HTML.Tag.TR); break;
            case 56: deleteColumn(); break;
            case 54: removeElement(HTML.Tag.TD); break;
            case 49: mergeCells(); break;
            case 48: splitCell(); break;
            case 98: setGridlines("true".equals(value)); break;
            case 63: editProperties(HtmlElementUtil.getSelectedImageElement(pane.xmlArea)); break;
            case 58: editProperties(find(HTML.Tag.TABLE)); break;
            case 57: case 197: editProperties(find(HTML.Tag.TD)); break;
            case 198: editProperties(find(HTML.Tag.TR)); break;
            case 105: editProperties(find(HTML.Tag.UL) != null ? find(HTML.Tag.UL) : find(HTML.Tag.OL)); break;
            case 62: editProperties(doc().getCharacterElement(pane.xmlArea.getSelectionStart())); break;
            case 43: case 44: editEquation(); break;
            case 79: pane.setDocumentHtml("<html><body><p></p></body></html>", ""); file = null; break;
            case 78: open(); break;
            case 80: if (file != null) save(file); else saveAs(); break;
            case 81: saveAs(); break;
            case 192: davOpen(); break;
            case 190: davSave(davUrl); break;
            case 191: davSave(null); break;
            case 84: JOptionPane.showMessageDialog(pane, Languages.getString(274, pane.getCommandHandler().getProductName())); break;
            case 82: return api(e);
            default: return false;
        }
        return true;
    }

    /** The 82 family; the int value tells the sub-commands apart. */
    private boolean api(CommandEvent e) throws Exception
    {
        String value = e.getStringValue();
        Object result = null;
        switch (e.getIntValue())
        {
            case 1:
                insertLink(value, pane.xmlArea.getSelectedText() != null ? pane.xmlArea.getSelectedText() : value);
                break;
            case 3: result = pane.getDocumentHtml(); break;
            case 4: result = getBody(); break;
            case 5: result = getStyles(); break;
            case 7: setBody(value); break;
            case 8: result = String.valueOf(pane.countWords(bodyText())); break;
            case 9: result = String.valueOf(pane.countChars(bodyText())); break;
            case 10: CustomProperties.applyProperties(e.getValue()); break;
            case 11: editProperties(findCustom(value)); break;
            case 16: result = post(value); break;
            default: return false;
        }
        if (result != null)
        {
            sendResult(e, result);
        }
        return true;
    }

    /**
     * A result goes to the page function the event names, through each registered object that
     * has a call(String, Object[]) method (the page's script window); otherwise to the event's
     * source when that is an ActionTarget outside the editor (the bean and the pane would only
     * carry the command out again), as an event of the same number and sub-command with the
     * result as its value.
     */
    private void sendResult(CommandEvent e, Object result)
    {
        EditorCommandHandler handler = pane.getCommandHandler();
        String function = e.getFunctionName();
        boolean sent = false;
        if (function != null)
        {
            for (int i = 0; i < handler.getRegisteredObjects().size(); i++)
            {
                Object o = handler.getRegisteredObjects().get(i);
                try
                {
                    o.getClass().getMethod("call", new Class[] {String.class, Object[].class}).invoke(o, new Object[] {function, new Object[] {result}});
                    sent = true;
                }
                catch (Exception ex)
                {
                    log.debug("Registered object takes no call: " + o, ex);
                }
            }
        }
        if (!sent && e.getSource() instanceof ActionTarget && e.getSource() != pane && !(e.getSource() instanceof EditLiveBean))
        {
            ((ActionTarget) e.getSource()).handleEvent(new CommandEvent(pane, 82, result, e.getIntValue()));
        }
    }

    // ------------------------------------------------------------------ text

    /** The styled actions take their value from the command of an event the pane sends. */
    private void run(Action action, String command)
    {
        action.actionPerformed(new ActionEvent(pane.xmlArea, ActionEvent.ACTION_PERFORMED, command));
    }

    /** Turns the character attribute on or off at the selection. */
    private void toggle(Object key)
    {
        MutableAttributeSet a = new SimpleAttributeSet();
        Object current = pane.getEditorKit().getInputAttributes().getAttribute(key);
        a.addAttribute(key, Boolean.valueOf(!Boolean.TRUE.equals(current)));
        pane.xmlArea.setCharacterAttributes(a, false);
    }

    /** Superscript and subscript are the CSS vertical alignment of the selection, in place of its tags. */
    private void setScript(String align)
    {
        removeCharacterAttribute(HTML.Tag.SUP, HTML.Tag.SUB);
        MutableAttributeSet a = new SimpleAttributeSet();
        doc().getStyleSheet().addCSSAttribute(a, CSS.Attribute.VERTICAL_ALIGN, align);
        pane.xmlArea.setCharacterAttributes(a, false);
    }

    /** Every character in the selection keeps only its element name and its link. */
    private void removeFormatting()
    {
        int end = pane.xmlArea.getSelectionEnd();
        for (int pos = pane.xmlArea.getSelectionStart(); pos < end;)
        {
            Element leaf = doc().getCharacterElement(pos);
            AttributeSet old = leaf.getAttributes();
            SimpleAttributeSet a = new SimpleAttributeSet();
            a.addAttribute(StyleConstants.NameAttribute, old.getAttribute(StyleConstants.NameAttribute));
            if (old.getAttribute(HTML.Tag.A) != null)
            {
                a.addAttribute(HTML.Tag.A, old.getAttribute(HTML.Tag.A));
            }
            int from = Math.max(pos, leaf.getStartOffset());
            int to = Math.min(end, leaf.getEndOffset());
            doc().setCharacterAttributes(from, to - from, a, true);
            pos = to;
        }
        pane.getEditorKit().getInputAttributes().removeAttributes(pane.getEditorKit().getInputAttributes());
    }

    /** An HTML font size (1 to 7, or +n/-n) as points; larger numbers are points already. */
    private int getPointSize(String value)
    {
        int n = Integer.parseInt(value.replace("pt", "").trim());
        return (n > 7 || n < 1) && !value.startsWith("+") && !value.startsWith("-") ? n : (int) doc().getStyleSheet().getPointSize(value);
    }

    /**
     * A style "tag", "tag.class" or ".class": a block tag renames the paragraphs of the
     * selection, anything else wraps the selected text in a span (or the tag) with the class.
     */
    private void setStyle(String style)
    {
        int dot = style.indexOf('.');
        String tagName = dot < 0 ? style : style.substring(0, dot);
        String cls = dot < 0 ? null : style.substring(dot + 1);
        HTML.Tag tag = HTML.getTag(tagName.equals("") ? "span" : tagName.toLowerCase());
        if (tag != null && tag.isBlock())
        {
            SimpleAttributeSet a = new SimpleAttributeSet();
            a.addAttribute(StyleConstants.NameAttribute, tag);
            if (cls != null)
            {
                a.addAttribute(HTML.Attribute.CLASS, cls);
            }
            int start = pane.xmlArea.getSelectionStart();
            doc().setParagraphAttributes(start, pane.xmlArea.getSelectionEnd() - start, a, false);
        }
        else
        {
            SimpleAttributeSet inner = new SimpleAttributeSet();
            if (cls != null)
            {
                inner.addAttribute(HTML.Attribute.CLASS, cls);
            }
            SimpleAttributeSet a = new SimpleAttributeSet();
            a.addAttribute(tag != null ? tag : HTML.Tag.SPAN, inner);
            pane.xmlArea.setCharacterAttributes(a, false);
        }
    }

    /** The highlight is the CSS background colour of the selection. */
    private void setHighlight(String value)
    {
        SimpleAttributeSet a = new SimpleAttributeSet();
        doc().getStyleSheet().addCSSAttribute(a, CSS.Attribute.BACKGROUND_COLOR, value);
        pane.xmlArea.setCharacterAttributes(a, false);
    }

    // ------------------------------------------------------------------ paragraphs and lists

    /** The nearest element of the tag enclosing the selection start, or null. */
    private Element find(HTML.Tag tag)
    {
        return find(pane.xmlArea.getSelectionStart(), tag);
    }

    private Element find(int pos, HTML.Tag tag)
    {
        for (Element e = doc().getCharacterElement(pos); e != null; e = e.getParentElement())
        {
            if (e.getAttributes().getAttribute(StyleConstants.NameAttribute) == tag)
            {
                return e;
            }
        }
        return null;
    }

    /** The HTML of the document between two offsets, as it stands inside the body. */
    private String writeRange(int start, int end) throws Exception
    {
        StringWriter out = new StringWriter();
        new HtmlWriter(out, doc(), start, end - start).write();
        Matcher m = Pattern.compile("(?s)<body[^>]*>(.*)</body>").matcher(out.toString());
        return m.find() ? m.group(1) : "";
    }

    /** The inner HTML of an element: its range, with the tags of it and its ancestors dropped. */
    private String innerHtml(Element e) throws Exception
    {
        return strip(writeRange(e.getStartOffset(), e.getEndOffset()), e);
    }

    /** The HTML of a range with the tags of an element around it and of its ancestors dropped. */
    private String strip(String html, Element e)
    {
        for (Element p = e; p != null && !"body".equals(p.getName()); p = p.getParentElement())
        {
            if (!"p-implied".equals(p.getName()) && !"content".equals(p.getName()))
            {
                Matcher m = Pattern.compile("(?s)^\\s*<[^>]+>(.*)</[^>]+>\\s*$").matcher(html);
                html = m.find() ? m.group(1) : html;
            }
        }
        return html;
    }

    /** The first and last paragraphs of the selection, as an offset range. */
    private int[] paragraphRange()
    {
        Element first = doc().getParagraphElement(pane.xmlArea.getSelectionStart());
        Element last = doc().getParagraphElement(Math.max(pane.xmlArea.getSelectionStart(), pane.xmlArea.getSelectionEnd() - 1));
        return new int[] {first.getStartOffset(), last.getEndOffset()};
    }

    /** The innermost element around all paragraphs of the range. */
    private Element around(int[] range)
    {
        Element around = doc().getParagraphElement(range[0]).getParentElement();
        while (around.getEndOffset() < range[1])
        {
            around = around.getParentElement();
        }
        return around;
    }

    /**
     * Replaces the paragraphs of the selection with the given HTML: the paragraphs before the last
     * are removed and the last takes the HTML.
     */
    private void replaceParagraphs(int[] range, String html) throws Exception
    {
        Element last = doc().getParagraphElement(range[1] - 1);
        if (range[0] < last.getStartOffset())
        {
            doc().remove(range[0], last.getStartOffset() - range[0]);
        }
        doc().setOuterHTML(doc().getParagraphElement(range[0]), html);
    }

    /**
     * In a list of the same kind the items become paragraphs again; in a list of the other kind
     * the list changes kind; else the paragraphs of the selection become the items of a new list.
     */
    private void setList(HTML.Tag tag) throws Exception
    {
        // The selection is put back afterwards: the new HTML replaces the paragraphs it was in.
        int start = pane.xmlArea.getSelectionStart(), end = pane.xmlArea.getSelectionEnd();
        Element list = find(HTML.Tag.UL) != null ? find(HTML.Tag.UL) : find(HTML.Tag.OL);
        if (list != null)
        {
            String items = innerHtml(list);
            if (list.getAttributes().getAttribute(StyleConstants.NameAttribute) == tag)
            {
                doc().setOuterHTML(list, items.replaceAll("(?s)<li[^>]*>", "<p>").replaceAll("</li>", "</p>"));
            }
            else
            {
                doc().setOuterHTML(list, "<" + tag + ">" + items + "</" + tag + ">");
            }
            pane.xmlArea.select(start, end);
            return;
        }
        int[] range = paragraphRange();
        String html = strip(writeRange(range[0], range[1]), around(range));
        String items = html.replaceAll("(?s)<(p|h[1-6]|div|pre)(\\s[^>]*)?>(.*?)</\\1>", "<li>$3</li>");
        if (items.indexOf("<li>") < 0)
        {
            items = "<li>" + html + "</li>";
        }
        replaceParagraphs(range, "<" + tag + ">" + items + "</" + tag + ">");
        pane.xmlArea.select(start, end);
    }

    private void indent() throws Exception
    {
        int[] range = paragraphRange();
        Element around = around(range);
        // Items of one list or cells of one table are indented with the whole list or table.
        Element whole = "tr".equals(around.getName()) ? around.getParentElement() : around;
        if (whole.getName().matches("ul|ol|table"))
        {
            doc().setOuterHTML(whole, "<blockquote>" + strip(writeRange(whole.getStartOffset(), whole.getEndOffset()), whole.getParentElement()) + "</blockquote>");
            return;
        }
        replaceParagraphs(range, "<blockquote>" + strip(writeRange(range[0], range[1]), around) + "</blockquote>");
    }

    private void outdent() throws Exception
    {
        Element quote = find(HTML.Tag.BLOCKQUOTE);
        if (quote != null)
        {
            doc().setOuterHTML(quote, innerHtml(quote));
        }
    }

    // ------------------------------------------------------------------ edit

    private void findText()
    {
        String text = JOptionPane.showInputDialog(pane, Languages.getString(70));
        if (text == null || text.equals(""))
        {
            return;
        }
        try
        {
            String all = doc().getText(0, doc().getLength()).toLowerCase();
            int at = all.indexOf(text.toLowerCase(), pane.xmlArea.getSelectionEnd());
            if (at < 0)
            {
                at = all.indexOf(text.toLowerCase());
            }
            if (at < 0)
            {
                JOptionPane.showMessageDialog(pane, text, Languages.getString(70), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            pane.xmlArea.requestFocusInWindow();
            pane.xmlArea.select(at, at + text.length());
        }
        catch (Exception ex)
        {
            log.error("Find failed.", ex);
        }
    }

    private void insertSymbol()
    {
        Object symbol = JOptionPane.showInputDialog(pane, Languages.getString(93), Languages.getString(93), JOptionPane.PLAIN_MESSAGE, null, SYMBOLS, SYMBOLS[0]);
        if (symbol != null)
        {
            pane.xmlArea.replaceSelection(symbol.toString());
        }
    }

    private void insertComment() throws Exception
    {
        String text = JOptionPane.showInputDialog(pane, Languages.getString(1116));
        if (text != null)
        {
            SimpleAttributeSet a = new SimpleAttributeSet();
            a.addAttribute(StyleConstants.NameAttribute, HTML.Tag.COMMENT);
            a.addAttribute(HTML.Attribute.COMMENT, text);
            doc().insertString(pane.xmlArea.getCaretPosition(), " ", a);
        }
    }

    // ------------------------------------------------------------------ insert

    /**
     * Asks for the link of the selection (the link at the caret is offered for editing); an
     * empty answer removes the link.
     */
    private void editLink() throws Exception
    {
        AttributeSet link = (AttributeSet) doc().getCharacterElement(pane.xmlArea.getSelectionStart()).getAttributes().getAttribute(HTML.Tag.A);
        Object href = link == null ? "http://" : link.getAttribute(HTML.Attribute.HREF);
        String url = (String) JOptionPane.showInputDialog(pane, Languages.getString(76), Languages.getString(76), JOptionPane.PLAIN_MESSAGE, null, null, href);
        if (url == null)
        {
            return;
        }
        if (link != null && pane.xmlArea.getSelectionStart() == pane.xmlArea.getSelectionEnd())
        {
            selectAnchor(link);
        }
        if (url.equals(""))
        {
            removeCharacterAttribute(HTML.Tag.A);
            return;
        }
        String text = pane.xmlArea.getSelectedText();
        insertLink(url, text != null ? text : url);
    }

    /** The selection (or the text given, at the caret) becomes a link to the URL. */
    private void insertLink(String url, String text) throws Exception
    {
        SimpleAttributeSet href = new SimpleAttributeSet();
        href.addAttribute(HTML.Attribute.HREF, url);
        SimpleAttributeSet a = new SimpleAttributeSet();
        a.addAttribute(HTML.Tag.A, href);
        if (pane.xmlArea.getSelectedText() == null)
        {
            int pos = pane.xmlArea.getCaretPosition();
            SimpleAttributeSet plain = new SimpleAttributeSet(pane.getEditorKit().getInputAttributes());
            plain.addAttributes(a);
            doc().insertString(pos, text, plain);
            pane.xmlArea.select(pos, pos + text.length());
        }
        else
        {
            pane.xmlArea.setCharacterAttributes(a, false);
        }
    }

    /** Selects the run of text around the caret that carries the anchor. */
    private void selectAnchor(AttributeSet anchor)
    {
        int start = pane.xmlArea.getSelectionStart();
        int end = start;
        while (start > 0 && anchor.equals(doc().getCharacterElement(start - 1).getAttributes().getAttribute(HTML.Tag.A)))
        {
            start = doc().getCharacterElement(start - 1).getStartOffset();
        }
        while (end < doc().getLength() && anchor.equals(doc().getCharacterElement(end).getAttributes().getAttribute(HTML.Tag.A)))
        {
            end = doc().getCharacterElement(end).getEndOffset();
        }
        pane.xmlArea.select(start, end);
    }

    private void removeCharacterAttribute(Object... keys)
    {
        int end = pane.xmlArea.getSelectionEnd();
        for (int pos = pane.xmlArea.getSelectionStart(); pos < end;)
        {
            Element leaf = doc().getCharacterElement(pos);
            SimpleAttributeSet a = new SimpleAttributeSet(leaf.getAttributes());
            for (int i = 0; i < keys.length; i++)
            {
                a.removeAttribute(keys[i]);
            }
            int to = Math.min(end, leaf.getEndOffset());
            doc().setCharacterAttributes(pos, to - pos, a, true);
            pos = to;
        }
    }

    /** A bookmark is an anchor with a name around the selection (or a space at the caret). */
    private void editBookmark() throws Exception
    {
        AttributeSet anchor = (AttributeSet) doc().getCharacterElement(pane.xmlArea.getSelectionStart()).getAttributes().getAttribute(HTML.Tag.A);
        Object old = anchor == null ? "" : anchor.getAttribute(HTML.Attribute.NAME);
        String name = (String) JOptionPane.showInputDialog(pane, Languages.getString(88), Languages.getString(88), JOptionPane.PLAIN_MESSAGE, null, null, old);
        if (name == null || name.equals(""))
        {
            return;
        }
        SimpleAttributeSet attr = new SimpleAttributeSet();
        attr.addAttribute(HTML.Attribute.NAME, name);
        SimpleAttributeSet a = new SimpleAttributeSet();
        a.addAttribute(HTML.Tag.A, attr);
        if (pane.xmlArea.getSelectedText() == null && anchor == null)
        {
            SimpleAttributeSet plain = new SimpleAttributeSet(pane.getEditorKit().getInputAttributes());
            plain.addAttributes(a);
            doc().insertString(pane.xmlArea.getCaretPosition(), "\u00a0", plain);
        }
        else
        {
            if (anchor != null && pane.xmlArea.getSelectedText() == null)
            {
                selectAnchor(anchor);
            }
            pane.xmlArea.setCharacterAttributes(a, false);
        }
    }

    private void insertImage(boolean local) throws Exception
    {
        String src = new ImageDialog(pane, local).getHtml();
        if (src != null)
        {
            pane.insertHtml(src, pane.xmlArea.getCaretPosition());
        }
    }

    private void insertTable() throws Exception
    {
        JTextField rows = new JTextField("2");
        JTextField cols = new JTextField("2");
        if (JOptionPane.showConfirmDialog(pane, new Object[] {"Rows", rows, "Columns", cols}, Languages.getString(94), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
        {
            return;
        }
        StringBuffer html = new StringBuffer("<table border=\"1\">");
        for (int r = 0; r < Integer.parseInt(rows.getText().trim()); r++)
        {
            html.append("<tr>");
            for (int c = 0; c < Integer.parseInt(cols.getText().trim()); c++)
            {
                html.append("<td></td>");
            }
            html.append("</tr>");
        }
        html.append("</table>");
        Element p = doc().getParagraphElement(pane.xmlArea.getCaretPosition());
        doc().insertAfterEnd(p, html.toString());
    }

    // ------------------------------------------------------------------ tables

    private static String cells(int n)
    {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < n; i++)
        {
            s.append("<td></td>");
        }
        return s.toString();
    }

    private int cellIndex(Element cell)
    {
        Element row = cell.getParentElement();
        for (int i = 0; i < row.getElementCount(); i++)
        {
            if (row.getElement(i) == cell)
            {
                return i;
            }
        }
        return -1;
    }

    private void insertRow() throws Exception
    {
        Element row = find(HTML.Tag.TR);
        if (row != null)
        {
            doc().insertAfterEnd(row, "<tr>" + cells(row.getElementCount()) + "</tr>");
        }
    }

    private void insertCell() throws Exception
    {
        Element cell = find(HTML.Tag.TD);
        if (cell != null)
        {
            doc().insertAfterEnd(cell, "<td></td>");
        }
    }

    /** A cell after the caret's column in every row, the last row first. */
    private void insertColumn() throws Exception
    {
        Element cell = find(HTML.Tag.TD);
        if (cell == null)
        {
            return;
        }
        int column = cellIndex(cell);
        int tableStart = find(HTML.Tag.TABLE).getStartOffset();
        for (int r = find(HTML.Tag.TABLE).getElementCount() - 1; r >= 0; r--)
        {
            Element row = find(tableStart, HTML.Tag.TABLE).getElement(r);
            doc().insertAfterEnd(row.getElement(Math.min(column, row.getElementCount() - 1)), "<td></td>");
        }
    }

    private void deleteColumn()
    {
        Element cell = find(HTML.Tag.TD);
        if (cell == null)
        {
            return;
        }
        int column = cellIndex(cell);
        int tableStart = find(HTML.Tag.TABLE).getStartOffset();
        for (int r = find(HTML.Tag.TABLE).getElementCount() - 1; r >= 0; r--)
        {
            Element row = find(tableStart, HTML.Tag.TABLE).getElement(r);
            if (column < row.getElementCount())
            {
                doc().removeElement(row.getElement(column));
            }
        }
    }

    private void removeElement(HTML.Tag tag)
    {
        Element e = find(tag);
        if (e != null)
        {
            doc().removeElement(e);
        }
    }

    private static int colspan(Element cell)
    {
        Object span = cell.getAttributes().getAttribute(HTML.Attribute.COLSPAN);
        return span == null ? 1 : Integer.parseInt(span.toString().trim());
    }

    /** The cells of the selection in the caret's row become one, spanning their columns. */
    private void mergeCells() throws Exception
    {
        Element first = find(HTML.Tag.TD);
        Element last = find(Math.max(pane.xmlArea.getSelectionStart(), pane.xmlArea.getSelectionEnd() - 1), HTML.Tag.TD);
        if (first == null || last == null || first == last || first.getParentElement() != last.getParentElement())
        {
            return;
        }
        Element row = first.getParentElement();
        int span = 0;
        StringBuffer content = new StringBuffer();
        for (int i = cellIndex(first); i <= cellIndex(last); i++)
        {
            span += colspan(row.getElement(i));
            content.append(innerHtml(row.getElement(i)));
        }
        int start = first.getStartOffset();
        for (int i = cellIndex(last); i > cellIndex(first); i--)
        {
            doc().removeElement(find(start, HTML.Tag.TR).getElement(i));
        }
        doc().setOuterHTML(find(start, HTML.Tag.TD), "<td colspan=\"" + span + "\">" + content + "</td>");
    }

    /** A cell spanning columns gives one up to a new cell after it; a plain cell gets a new one. */
    private void splitCell() throws Exception
    {
        Element cell = find(HTML.Tag.TD);
        if (cell == null)
        {
            return;
        }
        if (colspan(cell) > 1)
        {
            SimpleAttributeSet a = new SimpleAttributeSet();
            a.addAttribute(HTML.Attribute.COLSPAN, String.valueOf(colspan(cell) - 1));
            doc().setElementAttributes(cell, a, null);
        }
        doc().insertAfterEnd(cell, "<td></td>");
    }

    /**
     * Gridlines show the cells of tables without borders: their rule is in a sheet of its own,
     * linked to the document's, so that it is not saved and leaves the document's own rules alone.
     */
    private void setGridlines(boolean on)
    {
        gridlines.addRule("td { border-width: 1px; border-style: dashed; border-color: #c0c0c0 }");
        if (on)
        {
            doc().getStyleSheet().addStyleSheet(gridlines);
        }
        else
        {
            doc().getStyleSheet().removeStyleSheet(gridlines);
        }
        pane.xmlArea.updateUI();
    }

    // ------------------------------------------------------------------ properties

    /** The element of the tag named after the ":" of the value (or the value itself) at the caret. */
    private Element findCustom(String value)
    {
        String tag = value == null ? "" : value.substring(value.indexOf(':') + 1);
        for (Element e = doc().getCharacterElement(pane.xmlArea.getSelectionStart()); e != null; e = e.getParentElement())
        {
            if (tag.equalsIgnoreCase(String.valueOf(e.getAttributes().getAttribute(StyleConstants.NameAttribute))))
            {
                return e;
            }
        }
        Element before = doc().getCharacterElement(Math.max(0, pane.xmlArea.getSelectionStart() - 1));
        return tag.equalsIgnoreCase(String.valueOf(before.getAttributes().getAttribute(StyleConstants.NameAttribute))) ? before : doc().getCharacterElement(pane.xmlArea.getSelectionStart());
    }

    /**
     * The element's properties go to the targets as event 193; a target's result comes back as
     * 82/10. When no target handles 193, a plain dialog edits them as key=value lines.
     */
    private void editProperties(Element element)
    {
        if (element == null)
        {
            return;
        }
        Map properties = CustomProperties.getElementProperties(element, null);
        CommandEvent edit = new CommandEvent(this, 193, properties, 0);
        pane.getCommandHandler().dispatchCommandEvent(edit);
        if (edit.isHandled())
        {
            return;
        }
        JTextArea text = new JTextArea(CustomProperties.propertiesToString(properties), 12, 40);
        if (JOptionPane.showConfirmDialog(pane, new JScrollPane(text), Languages.getString(60), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
        {
            CustomProperties.applyProperties(text.getText());
        }
    }

    /** An equation is an element whose MathML source is kept by id in the element sources. */
    private void editEquation() throws Exception
    {
        Element img = HtmlElementUtil.getSelectedImageElement(pane.xmlArea);
        Object id = img == null ? null : img.getAttributes().getAttribute(HTML.Attribute.ID);
        Map sources = pane.getCommandHandler().getElementSources();
        String old = id == null || sources.get(id) == null ? "<math></math>" : "<" + sources.get(id) + ">";
        JTextArea text = new JTextArea(old, 10, 40);
        if (JOptionPane.showConfirmDialog(pane, new JScrollPane(text), Languages.getString(317), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
        {
            return;
        }
        String source = text.getText().trim();
        if (id == null)
        {
            id = "elMathML" + System.currentTimeMillis();
            sources.put(id, source.substring(1, source.length() - 1));
            pane.insertHtml("<img id=\"" + id + "\" src=\"mathml:" + id + "\">", pane.xmlArea.getCaretPosition());
        }
        else
        {
            sources.put(id, source.substring(1, source.length() - 1));
            doc().setElementAttributes(img, new SimpleAttributeSet(img.getAttributes()), null);
        }
    }

    // ------------------------------------------------------------------ files and WebDAV

    private void open() throws Exception
    {
        JFileChooser chooser = new JFileChooser(file);
        chooser.setFileFilter(pane.getFileFilter());
        if (chooser.showOpenDialog(pane) == JFileChooser.APPROVE_OPTION)
        {
            file = chooser.getSelectedFile();
            pane.setDocumentHtml(new String(Files.readAllBytes(file.toPath()), "UTF-8"), file.getParentFile().toURI().toString());
        }
    }

    private void saveAs() throws Exception
    {
        JFileChooser chooser = new JFileChooser(file);
        chooser.setFileFilter(pane.getFileFilter());
        if (chooser.showSaveDialog(pane) == JFileChooser.APPROVE_OPTION)
        {
            save(chooser.getSelectedFile());
        }
    }

    private void save(File to) throws Exception
    {
        Files.write(to.toPath(), pane.getXmlText().getBytes("UTF-8"));
        file = to;
        pane.getCommandHandler().setModified(false);
    }

    /** GET of the document from a URL the user gives. */
    private void davOpen() throws Exception
    {
        String url = JOptionPane.showInputDialog(pane, Languages.getString(1098), davUrl == null ? "http://" : davUrl);
        if (url != null)
        {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            pane.setDocumentHtml(new String(read(c.getInputStream()), "UTF-8"), url);
            davUrl = url;
        }
    }

    /** PUT of the document to the URL (asked for when null). */
    private void davSave(String url) throws Exception
    {
        if (url == null)
        {
            url = JOptionPane.showInputDialog(pane, Languages.getString(1128), davUrl == null ? "http://" : davUrl);
            if (url == null)
            {
                return;
            }
        }
        if (send(url, "PUT", pane.getXmlText()) / 100 != 2)
        {
            JOptionPane.showMessageDialog(pane, url, Languages.getString(68), JOptionPane.ERROR_MESSAGE);
            return;
        }
        davUrl = url;
        pane.getCommandHandler().setModified(false);
    }

    /** POST of the document to the configured URL (postDocument/@url) or the value; the answer. */
    private String post(String value) throws Exception
    {
        String url = pane.getCommandHandler().getConfiguration().getProperty("postDocument.url");
        HttpURLConnection c = openRequest(url != null ? url : value, "POST", pane.getDocumentHtml());
        return new String(read(c.getInputStream()), "UTF-8");
    }

    private int send(String url, String method, String body) throws Exception
    {
        HttpURLConnection c = openRequest(url, method, body);
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    private HttpURLConnection openRequest(String url, String method, String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return c;
    }

    private static byte[] read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
        {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ document API

    private Element body()
    {
        Element root = doc().getDefaultRootElement();
        for (int i = 0; i < root.getElementCount(); i++)
        {
            if ("body".equals(root.getElement(i).getName()))
            {
                return root.getElement(i);
            }
        }
        return root;
    }

    private String getBody() throws Exception
    {
        Matcher m = Pattern.compile("(?is)<body[^>]*>(.*)</body>").matcher(pane.getDocumentHtml());
        return m.find() ? m.group(1) : "";
    }

    private void setBody(String html) throws Exception
    {
        doc().setInnerHTML(body(), html);
    }

    private String bodyText() throws Exception
    {
        return doc().getText(body().getStartOffset(), Math.min(body().getEndOffset(), doc().getLength()) - body().getStartOffset());
    }

    /** The style names of the document's style sheet, each followed by "##" (as command 8 reads them). */
    private String getStyles()
    {
        StringBuffer names = new StringBuffer();
        for (Enumeration e = doc().getStyleSheet().getStyleNames(); e.hasMoreElements();)
        {
            String name = e.nextElement().toString();
            if (name.indexOf('.') >= 0)
            {
                names.append(name).append("##");
            }
        }
        return names.toString();
    }

    // ------------------------------------------------------------------ caret signals

    /**
     * Sends the signals of the state at the caret that changed since the last call: bold 28/27,
     * italic 26/25, underline 24/23, strike 107/108, script 102/103/101, alignment 17/18/19/16,
     * lists 15/14/13 (106 in a list), table 12/11 and cell selection 196/195, link 87/88, image
     * 89/90, custom tag 91/92, bookmark 93/94, the tags at the caret 194, and the font size 20,
     * paragraph style 21 and font face 22.
     */
    public void sendCaretState()
    {
        if (pane.document == null || pane.sourceMode)
        {
            return;
        }
        if (signalled != pane.document)
        {
            // A new document: every signal is sent again, and its style names rebuild the style items.
            signalled = pane.document;
            signals.clear();
            pane.getCommandHandler().dispatchCommandEvent(new CommandEvent(pane, 8, getStyles(), 0));
        }
        int pos = pane.xmlArea.getSelectionStart();
        // The leaf the kit takes the input attributes from; they are not updated yet.
        Element leaf = doc().getCharacterElement(Math.max(0, pane.xmlArea.getSelectionEnd() > pos || pos == doc().getParagraphElement(pos).getStartOffset() ? pos : pos - 1));
        AttributeSet chars = leaf.getAttributes();
        Element paragraph = doc().getParagraphElement(pos);
        AttributeSet link = (AttributeSet) leaf.getAttributes().getAttribute(HTML.Tag.A);
        Element firstCell = find(HTML.Tag.TD);
        Element lastCell = find(Math.max(pos, pane.xmlArea.getSelectionEnd() - 1), HTML.Tag.TD);
        boolean cells = firstCell != null && lastCell != null && firstCell != lastCell;
        Element list = find(HTML.Tag.UL) != null ? find(HTML.Tag.UL) : find(HTML.Tag.OL);
        StringBuffer tags = new StringBuffer(" ");
        for (Element e = doc().getCharacterElement(pos); e != null; e = e.getParentElement())
        {
            tags.append(e.getName()).append(' ');
        }
        if (pos > 0)
        {
            tags.append(doc().getCharacterElement(pos - 1).getName()).append(' ');
        }
        int align = StyleConstants.getAlignment(paragraph.getAttributes());

        signal("bold", StyleConstants.isBold(chars) ? 28 : 27, null);
        signal("italic", StyleConstants.isItalic(chars) ? 26 : 25, null);
        signal("underline", StyleConstants.isUnderline(chars) ? 24 : 23, null);
        signal("strike", StyleConstants.isStrikeThrough(chars) ? 107 : 108, null);
        signal("script", String.valueOf(chars.getAttribute(CSS.Attribute.VERTICAL_ALIGN)).startsWith("sup") ? 102 : StyleConstants.isSubscript(chars) ? 103 : 101, 101);
        signal("align", align == StyleConstants.ALIGN_CENTER ? 18 : align == StyleConstants.ALIGN_RIGHT ? 19 : paragraph.getAttributes().isDefined(StyleConstants.Alignment) ? 17 : 16, 16);
        signal("list", list == null ? 13 : list.getName().equals("ul") ? 15 : 14, 13);
        signal("inlist", list == null ? 13 : 106, null);
        signal("table", find(HTML.Tag.TABLE) == null ? 11 : 12, String.valueOf(cells));
        signal("cells", cells ? 196 : 195, null);
        signal("link", link != null && link.isDefined(HTML.Attribute.HREF) ? 87 : 88, null);
        signal("bookmark", link != null && link.isDefined(HTML.Attribute.NAME) ? 93 : 94, null);
        signal("image", HtmlElementUtil.getSelectedImageElement(pane.xmlArea) != null ? 89 : 90, null);
        signal("edittag", HtmlElementUtil.isCustomElement(leaf) ? 91 : 92, null);
        signal("tags", 194, tags.toString());
        signal("size", 20, String.valueOf(StyleConstants.getFontSize(chars)));
        signal("style", 21, paragraph.getName());
        signal("face", 22, StyleConstants.getFontFamily(chars));
    }

    /** Sends every signal again, for items built after the caret last moved. */
    public void resendCaretState()
    {
        signals.clear();
        sendCaretState();
    }

    /** A member of a toggle group goes on after the group's "none" signal has turned the others off. */
    private void signal(String group, int command, int none)
    {
        if (command != none && !(command + ":null").equals(signals.get(group)))
        {
            pane.getCommandHandler().dispatchCommandEvent(new CommandEvent(pane, none, null, 0));
        }
        signal(group, command, null);
    }

    private void signal(String group, int command, String value)
    {
        String state = command + ":" + value;
        if (!state.equals(signals.get(group)))
        {
            signals.put(group, state);
            pane.getCommandHandler().dispatchCommandEvent(new CommandEvent(pane, command, value, 0));
        }
    }
}
