/*
 * Fills a CalendarPreviewDTO from an MSG calendar item: it views the message as a MapiCalendar,
 * formats start and end in English, builds a timezone label, maps busy-status and recurrence codes
 * to words, lists attendees, and turns Exchange directory addresses into plain ones through
 * resolveAddress. The timezone, status, attendee and reminder steps catch their own errors, and
 * populateRecurrence catches errors while reading the pattern, so those leave a field at a default
 * or unset while the rest still fill; the other steps let exceptions reach the caller.
 * resolveAddress and cleanString are public and keep no state.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MapiCalendar;
import com.aspose.email.MapiCalendarEventRecurrence;
import com.aspose.email.MapiCalendarRecurrencePattern;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiRecipient;
import com.example.EmlReader.dto.CalendarPreviewDTO;
import com.example.EmlReader.utility.MapiHtmlUtils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class CalendarPreviewService {

	/**
	 * Renders month abbreviation, two-digit day, year and 12-hour time with AM/PM in English
	 * whatever the JVM locale; DateTimeFormatter is immutable, so one instance serves all calls.
	 */
	private final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("MMM dd, yyyy, h:mm a", Locale.ENGLISH);

	public void populateCalendarData(CalendarPreviewDTO dto, MapiMessage msg) {
		// The cast expects a calendar item; any other item type throws ClassCastException to the
		// caller before anything is filled.
		MapiCalendar calendar = (MapiCalendar) msg.toMapiMessageItem();

		// 1. Scalars / Locations
		dto.setEventLocation(cleanString(calendar.getLocation()));

		// Dates
		if (calendar.getStartDate() != null) {
			// Times are converted with the JVM's default zone, the same zone the timezone label
			// below describes.
			dto.setEventStart(dateFormat.format(calendar.getStartDate().toInstant().atZone(ZoneId.systemDefault())));
		}
		if (calendar.getEndDate() != null) {
			dto.setEventEnd(dateFormat.format(calendar.getEndDate().toInstant().atZone(ZoneId.systemDefault())));
		}

		// Timezone - format: (GMT+hh:mm) display name - zone id
		try {
			TimeZone tz = TimeZone.getDefault();
			// The label uses the raw offset, which excludes daylight saving, so a zone on summer
			// time still shows its standard offset.
			String gmtOffset = getGmtOffset(tz);
			dto.setEventTimezone("(" + gmtOffset + ") " + tz.getDisplayName() + " - " + tz.getID());
		} catch (Exception e) {
			dto.setEventTimezone("Local Time");
		}

		// Status
		try {
			int busyStatus = calendar.getBusyStatus();
			String busyStr = "Busy";
			// Codes 0 to 3 map to labels; any other value, or an exception, leaves "Busy".
			if (busyStatus == 0) busyStr = "Free";
			else if (busyStatus == 1) busyStr = "Tentative";
			else if (busyStatus == 2) busyStr = "Busy";
			else if (busyStatus == 3) busyStr = "Out of Office";
			dto.setBusyStatus(busyStr);
		} catch (Exception e) { dto.setBusyStatus("Busy"); }

		// 2. Attendees
		try {
			// An exception while reading any recipient drops the whole list, leaving attendees
			// unset.
			List<String> attendees = new ArrayList<>();
			if (msg.getRecipients() != null) {
				for (MapiRecipient r : msg.getRecipients()) {
					String name = r.getDisplayName();
					// 0x3003001F = email address (Exchange addresses resolved), 0x0C1F001F = sender email address
					String email = resolveAddress(r.getPropertyString(0x3003001FL));
					if (email == null) {
						email = r.getPropertyString(0x0C1F001FL);
					}

					// Recipients with a name appear as "Name (address)" or just "Name"; those with
					// neither name nor address are skipped.
					if (name != null && !name.isEmpty()) {
						attendees.add(name + (email != null ? " (" + email + ")" : ""));
					} else if (email != null) {
						attendees.add(email);
					}
				}
			}
			dto.setAttendees(attendees);
		} catch (Exception e) {}

		// 3. Reminder Details
		try {
			dto.setReminderSet(calendar.getReminderSet());
			dto.setReminderMinutes(calendar.getReminderDelta());
		} catch (Exception e) {}

		// 4. Recurrence
		populateRecurrence(dto, calendar.getRecurrence());

		// 5. Additional Properties
		String sender = cleanString(msg.getSenderName());
		if (sender == null) {
			sender = cleanString(msg.getHeaders().get_Item("From"));
		}
		// Organizer and From come from the same sender value, so they always match.
		dto.setEventOrganizer(resolveAddress(sender));

		// 6. From / To (Exchange addresses resolved)
		dto.setFrom(resolveAddress(sender)); 
		dto.setTo(resolveAddress(cleanString(msg.getDisplayTo())));
		
		// Body as enriched HTML
		dto.setBody(MapiHtmlUtils.getEnrichedHtmlBody(msg));
	}

	private void populateRecurrence(CalendarPreviewDTO dto, MapiCalendarEventRecurrence recurrence) {
		// With no recurrence or no pattern, both recurrence fields stay unset.
		if (recurrence == null || recurrence.getRecurrencePattern() == null) return;

		MapiCalendarRecurrencePattern pattern = recurrence.getRecurrencePattern();
		try {
			// Show "Day", "Week", etc. in the main field
			int patternType = pattern.getPatternType();
			String typeStr = "Day";
			switch (patternType) {
				case 0: typeStr = "Day"; break;
				case 1: typeStr = "Week"; break;
				case 2: typeStr = "Month"; break;
				case 3: typeStr = "Year"; break;
				default: typeStr = "Custom";
			}
			
			long period = pattern.getPeriod();
			String endType = String.valueOf(pattern.getEndType());

			// Set the main dynamic type (Day, Week, etc.)
			dto.setRecurrenceType(typeStr);

			// Set the summary line
			StringBuilder sb = new StringBuilder();
			sb.append(typeStr).append(" recurrence");
			// For pattern type 1 with period 2 this builds "Week recurrence, Interval = 2 weeks";
			// with period 1, "Week recurrence, Interval = 1 week".
			if (period > 1) sb.append(", Interval = ").append(period).append(" ").append(typeStr.toLowerCase()).append("s");
			else sb.append(", Interval = 1 ").append(typeStr.toLowerCase());

			// The end type is matched by its string form; only "EndAfterNOccurrences", in any
			// case, appends the occurrence count.
			if ("EndAfterNOccurrences".equalsIgnoreCase(endType)) {
				sb.append(", ends after ").append(pattern.getOccurrenceCount()).append(" occurrences");
			}
			dto.setRecurrencePattern(sb.toString());
		} catch (Exception e) {
			// On any error the type falls back to "Recurrent" and the summary line stays unset.
			dto.setRecurrenceType("Recurrent");
		}
	}

	public String resolveAddress(String addr) {
		if (addr == null || addr.isEmpty()) return addr;
		// Only strings containing lowercase "/o=", "/ou=" or "/cn=" are rewritten; anything else,
		// and null or empty input, comes back unchanged.
		if (addr.contains("/o=") || addr.contains("/ou=") || addr.contains("/cn=")) {
			// 1. Try to find an email in parentheses: (name@example.com)
			Pattern pattern = Pattern.compile("\\(([^()@\\s]+@[^()@\\s]+\\.[^()@\\s]+)\\)");
			Matcher matcher = pattern.matcher(addr);
			if (matcher.find()) return matcher.group(1).trim();

			// 2. Fallback to CN and pick the last part if dashes exist
			String[] parts = addr.split("/");
			// Segments are scanned from the end, so the last "cn=" wins:
			// "/o=Org/ou=Site/cn=Recipients/cn=0123456789abcdef0123-alias" yields "alias" because
			// the 26-character value has dashes, while a value of 20 characters or fewer is
			// returned whole. With no "cn=" segment the input is returned as is.
			for (int i = parts.length - 1; i >= 0; i--) {
				String p = parts[i].trim();
				if (p.toLowerCase().startsWith("cn=")) {
					String val = p.substring(3);
					if (val.length() > 20 && val.contains("-")) {
						// Long CN values of the form <prefix>-<id>-<alias>
                        String[] subParts = val.split("-");
                        if (subParts.length > 1) {
                            return subParts[subParts.length - 1]; // Return just the alias
                        }
					}
					return val;
				}
			}
		}
		return addr;
	}

	private String getGmtOffset(TimeZone tz) {
		int rawOffset = tz.getRawOffset();
		// Integer division truncates toward zero and abs is applied after dividing: -12,600,000 ms
		// gives 3 hours and 30 minutes, printed "GMT-03:30", and 19,800,000 ms prints "GMT+05:30".
		int hours = Math.abs(rawOffset / 3600000);
		int minutes = Math.abs((rawOffset % 3600000) / 60000);
		return String.format("GMT%s%02d:%02d", (rawOffset >= 0 ? "+" : "-"), hours, minutes);
	}

	public String cleanString(String s) {
		// Treats blank strings and the words "null", "undefined" and "None", in any case, as
		// missing; otherwise trims, so "  Room 4 " becomes "Room 4".
		if (s == null || s.trim().isEmpty() || s.equalsIgnoreCase("null") ||
			s.equalsIgnoreCase("undefined") || s.equalsIgnoreCase("None")) return null;
		return s.trim();
	}
}
