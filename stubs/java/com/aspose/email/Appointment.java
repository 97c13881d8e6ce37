// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

/** An event read with ical4j from an .ics, or from the text/calendar part of a MIME message. */
public class Appointment {
    /**
     * Only the first VEVENT's SUMMARY is kept in this stub, whereas Aspose's Appointment also
     * exposes the location, start and end dates and attendees.
     */
    private final String summary;

    private Appointment(String summary) { this.summary = summary; }

    public static Appointment load(InputStream stream) throws Exception {
        byte[] data = stream.readAllBytes();
        if (!new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1).trim().startsWith("BEGIN:VCALENDAR"))
            data = calendarPart(MailMessage.parse(new ByteArrayInputStream(data)));
        if (data == null) throw new IllegalArgumentException("No iCalendar data in the input");
        Calendar cal = new CalendarBuilder().build(new ByteArrayInputStream(data));
        return new Appointment(cal.<net.fortuna.ical4j.model.component.CalendarComponent>getComponent(Component.VEVENT)
                .flatMap(e -> e.<Property>getProperty(Property.SUMMARY)).map(Property::getValue).orElse(null));
    }

    public static Appointment load(String path) throws Exception {
        try (InputStream in = new java.io.FileInputStream(path)) {
            return load(in);
        }
    }

    private static byte[] calendarPart(jakarta.mail.Part p) throws Exception {
        if (p.isMimeType("text/calendar")) return p.getInputStream().readAllBytes();
        if (p.isMimeType("multipart/*")) {
            jakarta.mail.Multipart mp = (jakarta.mail.Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                byte[] found = calendarPart(mp.getBodyPart(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public String getSummary() { return summary; }
}
