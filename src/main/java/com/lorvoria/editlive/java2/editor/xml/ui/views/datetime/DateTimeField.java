package com.lorvoria.editlive.java2.editor.xml.ui.views.datetime;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Field showing a date, a time or both. Values are set as Dates or as strings in the XML Schema
 * lexical form of the mode (2004-05-31, 13:20:00, 2004-05-31T13:20:00) and shown in the locale's
 * medium style, or in the given pattern.
 */
public class DateTimeField extends JComponent {
    private static final String[] LEXICAL = {"yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"};

    private final JTextField text = new JTextField();
    private final DateFormat lexicalFormat;
    private final DateFormat displayFormat;

    /**
     * @param locale display locale, null for the default.
     * @param timeZone time zone, null for the default.
     * @param date first value shown, may be null.
     * @param dateString first value in lexical form, used when date is null; may be null.
     * @param mode 1 date, 2 time, 3 date and time.
     * @param pattern SimpleDateFormat pattern for display; null or "" for the locale's style.
     */
    public DateTimeField(Locale locale, TimeZone timeZone, Date date, String dateString, int mode, String pattern) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        lexicalFormat = new SimpleDateFormat(LEXICAL[mode - 1]);
        lexicalFormat.setLenient(false);
        if (pattern != null && pattern.length() > 0) {
            displayFormat = new SimpleDateFormat(pattern, locale);
        } else if (mode == 1) {
            displayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        } else if (mode == 2) {
            displayFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        } else {
            displayFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        }
        if (timeZone != null) {
            lexicalFormat.setTimeZone(timeZone);
            displayFormat.setTimeZone(timeZone);
        }
        text.setColumns(displayFormat.format(new Date(0)).length() + 1);
        setLayout(new BorderLayout());
        add(text, BorderLayout.CENTER);
        if (date != null) {
            setDate(date);
        } else if (dateString != null) {
            try {
                setDateString(dateString);
            } catch (ParseException e) {
                // Left empty, as for no value.
            }
        }
    }

    public void setDate(Date date) {
        text.setText(displayFormat.format(date));
    }

    /**
     * @throws ParseException when the value is not in the lexical form of this field's mode.
     */
    public void setDateString(String value) throws ParseException {
        setDate(lexicalFormat.parse(value.trim()));
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        text.setEnabled(enabled);
    }
}
