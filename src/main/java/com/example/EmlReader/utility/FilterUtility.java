/*
 * Decides whether an item falls inside an inclusive day range given as ISO date strings. The date
 * comes from a MapiMessage, a MailMessage, or a plain Date. It fails open: a missing range, a
 * missing date, an unknown type or any exception all return true.
 */
package com.example.EmlReader.utility;

import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class FilterUtility {
    public static boolean shouldInclude(Object msg, String start, String end) {
        try {
            if (msg == null) return true;

            // Blank strings and the literals "null" and "undefined" count as no bound.
            String sDateStr = (start != null && !start.trim().isEmpty() && !start.equalsIgnoreCase("null") && !start.equalsIgnoreCase("undefined")) ? start.trim() : null;
            String eDateStr = (end != null && !end.trim().isEmpty() && !end.equalsIgnoreCase("null") && !end.equalsIgnoreCase("undefined")) ? end.trim() : null;

            if (sDateStr == null && eDateStr == null) return true;

            Date sendDate = null;

            if (msg instanceof MapiMessage) {
                MapiMessage mapi = (MapiMessage) msg;
                String msgClass = mapi.getMessageClass();
                // Items whose message class starts with one of these prefixes, compared
                // case-insensitively, try property tags 0x30070040 and 0x30080040 before the
                // client submit time. Other messages try the submit time first, then 0x0E060040,
                // then the same two tags.
                boolean isSpecialItem = msgClass != null && (
                        msgClass.toUpperCase().startsWith("IPM.CONTACT") ||
                        msgClass.toUpperCase().startsWith("IPM.APPOINTMENT") ||
                        msgClass.toUpperCase().startsWith("IPM.TASK") ||
                        msgClass.toUpperCase().startsWith("IPM.ACTIVITY"));

                if (isSpecialItem) {
                    sendDate = mapi.getPropertyDateTime(0x30070040L);
                    if (sendDate == null) sendDate = mapi.getPropertyDateTime(0x30080040L);
                    if (sendDate == null) sendDate = mapi.getClientSubmitTime();
                    if (sendDate == null) sendDate = mapi.getPropertyDateTime(0x0E060040L);
                } else {
                    sendDate = mapi.getClientSubmitTime();
                    if (sendDate == null) sendDate = mapi.getPropertyDateTime(0x0E060040L);
                    if (sendDate == null) sendDate = mapi.getPropertyDateTime(0x30070040L);
                    if (sendDate == null) sendDate = mapi.getPropertyDateTime(0x30080040L);
                }
            } else if (msg instanceof MailMessage) {
                sendDate = ((MailMessage) msg).getDate();
            } else if (msg instanceof Date) {
                sendDate = (Date) msg;
            }

            // Items with no usable date are always included.
            if (sendDate == null) return true;

            Instant tInstant = sendDate.toInstant();

            if (sDateStr != null) {
                // LocalDate.parse accepts only yyyy-MM-dd; any other format throws, and the catch
                // then includes the item.
                LocalDate s = LocalDate.parse(sDateStr);
                // The start bound is local midnight in the JVM's default zone, so results depend
                // on that zone.
                Instant startInstant = s.atStartOfDay(ZoneId.systemDefault()).toInstant();
                if (tInstant.isBefore(startInstant)) return false;
            }

            if (eDateStr != null) {
                LocalDate e = LocalDate.parse(eDateStr);
                // The end bound moves to midnight of the following day and is excluded only when
                // strictly after it. The whole end day, plus that exact midnight instant, is
                // therefore included.
                Instant endInstant = e.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
                if (tInstant.isAfter(endInstant)) return false;
            }

            return true;
        } catch (Exception e) {
            System.err.println("Filter error for start=" + start + ", end=" + end);
            e.printStackTrace();
            return true;
        }
    }
}
