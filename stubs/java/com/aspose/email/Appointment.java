// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class Appointment {
    public static Appointment load(java.io.InputStream stream) { throw new UnsupportedOperationException("TODO"); }
    public static Appointment load(String path) { throw new UnsupportedOperationException("TODO"); }
    public String getSummary() { throw new UnsupportedOperationException("TODO"); }
}
