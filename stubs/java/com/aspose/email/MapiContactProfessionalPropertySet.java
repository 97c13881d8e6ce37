// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiContactProfessionalPropertySet {
    public String getDepartmentName() { throw new UnsupportedOperationException("TODO"); }
    public String getCompanyName() { throw new UnsupportedOperationException("TODO"); }
    public String getOfficeLocation() { throw new UnsupportedOperationException("TODO"); }
    public String getProfession() { throw new UnsupportedOperationException("TODO"); }
    public String getManagerName() { throw new UnsupportedOperationException("TODO"); }
    public String getAssistant() { throw new UnsupportedOperationException("TODO"); }
}
