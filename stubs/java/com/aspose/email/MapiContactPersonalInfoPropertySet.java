// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiContactPersonalInfoPropertySet {
    public String getPersonalHomePage() { throw new UnsupportedOperationException("TODO"); }
    public String getInstantMessagingAddress() { throw new UnsupportedOperationException("TODO"); }
    public String getSpouseName() { throw new UnsupportedOperationException("TODO"); }
    public String[] getChildren() { throw new UnsupportedOperationException("TODO"); }
    public String[] getHobbies() { throw new UnsupportedOperationException("TODO"); }
    public int getGender() { throw new UnsupportedOperationException("TODO"); }
}
