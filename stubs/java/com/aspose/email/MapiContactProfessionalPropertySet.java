// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** The contact's work: department, company, office, profession, manager and assistant. */
public class MapiContactProfessionalPropertySet {
    private final MapiItem c;

    MapiContactProfessionalPropertySet(MapiItem c) { this.c = c; }

    public String getDepartmentName() { return c.str(0x3A18001FL); }
    public String getCompanyName() { return c.str(0x3A16001FL); }
    public String getOfficeLocation() { return c.str(0x3A19001FL); }
    public String getProfession() { return c.str(0x3A46001FL); }
    public String getManagerName() { return c.str(0x3A4E001FL); }
    public String getAssistant() { return c.str(0x3A30001FL); }
}
