// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A list of addresses; as text, the addresses joined by ", ". */
public class MailAddressCollection extends java.util.ArrayList<MailAddress> {
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (MailAddress a : this) sb.append(sb.length() == 0 ? "" : ", ").append(a);
        return sb.toString();
    }
}
