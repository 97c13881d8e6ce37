// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MailAddress {
    public static MailAddress to_MailAddress(String address) { throw new UnsupportedOperationException("TODO"); }
}
