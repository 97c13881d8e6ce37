/*
 * Fills a contact preview DTO from a MAPI message that holds a contact item. populateContactData
 * reads the contact's details group by group: names, work details, phones, emails, web and IM,
 * addresses, personal data and notes. A group's DTO fields are touched only when the contact
 * exposes that group. Every text value passes through cleanString, so blank or placeholder strings
 * become null. Private helpers turn raw entries into labelled display strings for the DTO's lists,
 * and some fields are read straight from raw property tags on the message.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MapiContact;
import com.aspose.email.MapiContactElectronicAddress;
import com.aspose.email.MapiContactPhysicalAddress;
import com.aspose.email.MapiContactTelephonePropertySet;
import com.aspose.email.MapiMessage;
import com.example.EmlReader.dto.ContactPreviewDTO;
import com.example.EmlReader.utility.MapiHtmlUtils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class ContactPreviewService {

    /**
     * Renders birthdays as, for example, "Mar 05, 1990". The English locale keeps month names the
     * same whatever the host locale. DateTimeFormatter is immutable, so this one shared instance
     * can serve concurrent calls.
     */
    private final DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH);

    public void populateContactData(ContactPreviewDTO dto, MapiMessage msg) {
        // The cast assumes the message is a contact item. Any other item type makes this throw
        // ClassCastException before the DTO is touched.
        MapiContact contact = (MapiContact) msg.toMapiMessageItem();

        // Name fields are set only when name info exists; otherwise they keep whatever the DTO
        // already held.
        if (contact.getNameInfo() != null) {
            dto.setContactName(cleanString(contact.getNameInfo().getDisplayName()));
            dto.setContactFileAs(cleanString(contact.getNameInfo().getFileUnder()));
            // safeStr turns a missing or unreadable property into an empty string, which
            // cleanString then maps to null.
            dto.setContactNamePrefix(cleanString(safeStr(msg, 0x3A45001F)));
            dto.setContactFirstName(cleanString(contact.getNameInfo().getGivenName()));
            dto.setContactMiddleName(cleanString(contact.getNameInfo().getMiddleName()));
            dto.setContactLastName(cleanString(contact.getNameInfo().getSurname()));
            dto.setContactNameSuffix(cleanString(safeStr(msg, 0x3A05001F)));
            dto.setContactNickname(cleanString(safeStr(msg, 0x3A4F001F)));
        }

        if (contact.getProfessionalInfo() != null) {
            // Job title is read directly with getPropertyString rather than through safeStr, so
            // this read has no exception guard.
            dto.setContactJobTitle(cleanString(msg.getPropertyString(0x3A17001FL)));
            dto.setContactDepartment(cleanString(contact.getProfessionalInfo().getDepartmentName()));
            dto.setContactCompany(cleanString(contact.getProfessionalInfo().getCompanyName()));
            dto.setContactOffice(cleanString(contact.getProfessionalInfo().getOfficeLocation()));
            dto.setContactProfession(cleanString(contact.getProfessionalInfo().getProfession()));
            dto.setContactManager(cleanString(contact.getProfessionalInfo().getManagerName()));
            dto.setContactAssistant(cleanString(contact.getProfessionalInfo().getAssistant()));
        }

        // Phones are collected as "Label: number" strings in this fixed order, e.g. "Mobile: 555
        // 0100". Entries that clean to null are skipped, and the DTO gets an empty list when there
        // are none.
        List<String> phones = new ArrayList<>();
        if (contact.getTelephones() != null) {
            MapiContactTelephonePropertySet t = contact.getTelephones();
            addPhone(phones, "Business", t.getBusinessTelephoneNumber());
            addPhone(phones, "Business 2", t.getBusiness2TelephoneNumber());
            addPhone(phones, "Mobile", t.getMobileTelephoneNumber());
            addPhone(phones, "Home", t.getHomeTelephoneNumber());
            addPhone(phones, "Home 2", t.getHome2TelephoneNumber());
            addPhone(phones, "Assistant", t.getAssistantTelephoneNumber());
            addPhone(phones, "Company Main", t.getCompanyMainTelephoneNumber());
            addPhone(phones, "Callback", t.getCallbackTelephoneNumber());
            addPhone(phones, "Car", t.getCarTelephoneNumber());
            addPhone(phones, "ISDN", t.getIsdnNumber());
            addPhone(phones, "Other", t.getOtherTelephoneNumber());
            addPhone(phones, "Pager", t.getPagerTelephoneNumber());
            addPhone(phones, "Primary", t.getPrimaryTelephoneNumber());
            addPhone(phones, "Radio", t.getRadioTelephoneNumber());
            addPhone(phones, "TTY/TDD", t.getTtyTddPhoneNumber());
            addPhone(phones, "Telex", t.getTelexNumber());

            // Fax numbers are read from raw MAPI string properties
            addPhone(phones, "Business Fax", cleanString(msg.getPropertyString(0x3A24001FL)));
            addPhone(phones, "Home Fax", cleanString(msg.getPropertyString(0x3A25001FL)));
            // Other Fax goes through safeStr, so an unreadable property yields no entry instead of
            // an exception.
            addPhone(phones, "Other Fax", cleanString(safeStr(msg, 0x3A23001F)));
        }
        dto.setContactPhones(phones);

        // Holds at most three entries, one per contact email slot, each built by addEmailIfValid.
        List<String> emails = new ArrayList<>();
        if (contact.getElectronicAddresses() != null) {
            addEmailIfValid(emails, contact.getElectronicAddresses().getEmail1());
            addEmailIfValid(emails, contact.getElectronicAddresses().getEmail2());
            addEmailIfValid(emails, contact.getElectronicAddresses().getEmail3());
        }
        dto.setContactEmails(emails);

        if (contact.getPersonalInfo() != null) {
            dto.setContactWebPage(cleanString(contact.getPersonalInfo().getPersonalHomePage()));
            dto.setContactImAddress(cleanString(contact.getPersonalInfo().getInstantMessagingAddress()));
        }
        // The business web page is read outside the personal-info check, so it is set even when
        // personal info is absent.
        dto.setContactBusinessWebPage(cleanString(msg.getPropertyString(0x3A51001FL)));

        // Each address starts with its label on its own line, e.g. "Business:\n1 Main St,
        // Springfield". formatAddress returns null for an address with no usable parts, and that
        // label is then left out.
        List<String> addresses = new ArrayList<>();
        if (contact.getPhysicalAddresses() != null) {
            String work = formatAddress(contact.getPhysicalAddresses().getWorkAddress());
            if (work != null)
                addresses.add("Business:\n" + work);

            String home = formatAddress(contact.getPhysicalAddresses().getHomeAddress());
            if (home != null)
                addresses.add("Home:\n" + home);

            String other = formatAddress(contact.getPhysicalAddresses().getOtherAddress());
            if (other != null)
                addresses.add("Other:\n" + other);
        }
        dto.setContactAddresses(addresses);

        if (contact.getPersonalInfo() != null) {
            try {
                // The birthday is read as a raw date property and converted to the JVM default
                // zone before formatting. Any error while reading it is swallowed, and the
                // birthday stays unset.
                Date bday = msg.getPropertyDateTime(0x3A420040L);
                if (bday != null)
                    dto.setContactBirthday(dateFmt.format(bday.toInstant().atZone(ZoneId.systemDefault())));
            } catch (Exception e) {
            }

            dto.setContactSpouse(cleanString(contact.getPersonalInfo().getSpouseName()));
            // Children and hobbies are joined with ", ", e.g. ["Ann", "Bo"] becomes "Ann, Bo"; a
            // null array yields null.
            dto.setContactChildren(cleanString(
                    contact.getPersonalInfo().getChildren() != null ? String.join(", ", contact.getPersonalInfo().getChildren()) : null));
            dto.setContactHobbies(cleanString(
                    contact.getPersonalInfo().getHobbies() != null ? String.join(", ", contact.getPersonalInfo().getHobbies()) : null));

            try {
                // Only codes 2 and 1 map to a label; any other value, or an exception, leaves
                // gender unset.
                int g = contact.getPersonalInfo().getGender();
                if (g == 2)
                    dto.setContactGender("Male");
                else if (g == 1)
                    dto.setContactGender("Female");
            } catch (Exception e) {
            }
        }

        // Notes come from the enriched HTML body. They are dropped when blank, or when stripping
        // tags leaves nothing or just "null" or "None", e.g. "<p>None</p>".
        String notes = MapiHtmlUtils.getEnrichedHtmlBody(msg);
        if (notes != null) {
            if (notes.trim().isEmpty()) {
                notes = null;
            } else {
                String plainTextCheck = notes.replaceAll("<[^>]*>", "").trim();
                if (plainTextCheck.isEmpty() || plainTextCheck.equalsIgnoreCase("null") || plainTextCheck.equalsIgnoreCase("None")) {
                    notes = null;
                }
            }
        }

        // Notes are written only when usable, so an earlier DTO value survives otherwise; the
        // plain body is always copied.
        if (notes != null) {
            dto.setContactNotes(notes);
        }
        dto.setBody(msg.getBody());
    }

    /**
     * Returns the trimmed string, or null for null, blank and the placeholder words null,
     * undefined and None in any case. A value starting with "[B@" is also rejected, since that is
     * how Java's default toString prints a byte array rather than its content.
     */
    public String cleanString(String s) {
        if (s == null)
            return null;
        String trimmed = s.trim();

        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase("null") || trimmed.equalsIgnoreCase("undefined")
                || trimmed.equalsIgnoreCase("None")) {
            return null;
        }

        if (trimmed.startsWith("[B@")) {
            return null;
        }

        return trimmed;
    }

    private void addPhone(List<String> list, String label, String value) {
        String v = cleanString(value);
        if (v != null)
            list.add(label + ": " + v);
    }

    /**
     * Helper method to extract a valid SMTP email if the address is in Exchange X500 format.
     */
    private String resolveEmailAddress(String email) {
        if (email == null)
            return null;
        String lower = email.toLowerCase();
        if (lower.contains("/o=") || lower.contains("/cn=")) {
            Pattern pattern = Pattern.compile("([\\w._%+\\-]+@[\\w.\\-]+\\.[a-zA-Z]{2,})");
            Matcher matcher = pattern.matcher(email);
            String found = null;
            while (matcher.find()) {
                found = matcher.group(1);
            }
            if (found != null) {
                return found.trim();
            }
        }
        return email;
    }

    private void addEmailIfValid(List<String> list, MapiContactElectronicAddress email) {
        if (email == null)
            return;

        String rawEmail = cleanString(email.getEmailAddress());
        if (rawEmail == null)
            return;

        // Prefer the original display name when it holds a plain SMTP address
        String e = null;
        String originalName = cleanString(email.getOriginalDisplayName());
        if (originalName != null && originalName.contains("@")
                && !originalName.toLowerCase().contains("/o=") && !originalName.toLowerCase().contains("/cn=")) {
            e = originalName;
        }

        if (e == null) {
            e = resolveEmailAddress(rawEmail);
        }

        // The display name may itself be an X500 string
        String d = cleanString(email.getDisplayName());
        // A display name in X500 form is reduced to its embedded address, which often equals e and
        // is then not repeated.
        if (d != null && (d.toLowerCase().contains("/o=") || d.toLowerCase().contains("/cn="))) {
            d = resolveEmailAddress(d);
        }

        if (e != null && !e.trim().isEmpty()) {
            if (d != null && !d.trim().isEmpty() && !d.equalsIgnoreCase(e)) {
                list.add(e + " (" + d + ")");
            } else {
                list.add(e);
            }
        } else if (rawEmail != null) {
            list.add(rawEmail);
        }
    }

    /**
     * Joins the non-empty street, city, state, postal code and country in that order with ", ",
     * e.g. "1 Main St, Springfield, 12345". Returns null when the address is null or every part is
     * empty.
     */
    private String formatAddress(MapiContactPhysicalAddress addr) {
        if (addr == null)
            return null;
        List<String> parts = new ArrayList<>();

        String street = cleanString(addr.getStreet());
        String city = cleanString(addr.getCity());
        String state = cleanString(addr.getStateOrProvince());
        String zip = cleanString(addr.getPostalCode());
        String country = cleanString(addr.getCountry());

        if (street != null)
            parts.add(street);
        if (city != null)
            parts.add(city);
        if (state != null)
            parts.add(state);
        if (zip != null)
            parts.add(zip);
        if (country != null)
            parts.add(country);

        if (parts.isEmpty())
            return null;
        return String.join(", ", parts);
    }

    /**
     * Reads a string property and returns an empty string when the property is absent or the read
     * throws; callers pass the result through cleanString.
     */
    private String safeStr(MapiMessage msg, long tag) {
        try {
            String v = msg.getPropertyString(tag);
            return v != null ? v : "";
        } catch (Exception e) {
            return "";
        }
    }
}
