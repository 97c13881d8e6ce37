// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import jakarta.mail.internet.InternetAddress;

/** An address with its display name (RFC 5322). */
public class MailAddress {
    final InternetAddress address;

    MailAddress(InternetAddress address) { this.address = address; }

    public static MailAddress to_MailAddress(String address) throws jakarta.mail.internet.AddressException {
        return new MailAddress(new InternetAddress(address, false));
    }

    /** "Name <address>", or the address alone when there is no other name. */
    @Override
    public String toString() {
        String name = address.getPersonal();
        return name == null || name.isEmpty() || name.equals(address.getAddress()) ? address.getAddress() : name + " <" + address.getAddress() + ">";
    }
}
