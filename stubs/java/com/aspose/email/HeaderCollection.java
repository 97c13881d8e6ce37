// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class HeaderCollection {
    /** Header fields read from parsed headers (package contract with MapiMessage). */
    HeaderCollection(jakarta.mail.internet.InternetHeaders headers) { throw new UnsupportedOperationException("TODO"); }

    public String get_Item(String name) { throw new UnsupportedOperationException("TODO"); }
    public void set_Item(String name, String value) { throw new UnsupportedOperationException("TODO"); }
    public boolean contains(String name) { throw new UnsupportedOperationException("TODO"); }
}
