// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** The contact's telephone numbers (PidTag...TelephoneNumber and siblings). */
public class MapiContactTelephonePropertySet {
    private final MapiItem c;

    MapiContactTelephonePropertySet(MapiItem c) { this.c = c; }

    public String getBusinessTelephoneNumber() { return c.str(0x3A08001FL); }
    public String getBusiness2TelephoneNumber() { return c.str(0x3A1B001FL); }
    public String getMobileTelephoneNumber() { return c.str(0x3A1C001FL); }
    public String getHomeTelephoneNumber() { return c.str(0x3A09001FL); }
    public String getHome2TelephoneNumber() { return c.str(0x3A2F001FL); }
    public String getAssistantTelephoneNumber() { return c.str(0x3A2E001FL); }
    public String getCompanyMainTelephoneNumber() { return c.str(0x3A57001FL); }
    public String getCallbackTelephoneNumber() { return c.str(0x3A02001FL); }
    public String getCarTelephoneNumber() { return c.str(0x3A1E001FL); }
    public String getOtherTelephoneNumber() { return c.str(0x3A1F001FL); }
    public String getPagerTelephoneNumber() { return c.str(0x3A21001FL); }
    public String getPrimaryTelephoneNumber() { return c.str(0x3A1A001FL); }
    public String getRadioTelephoneNumber() { return c.str(0x3A1D001FL); }
    public String getIsdnNumber() { return c.str(0x3A2D001FL); }
    public String getTtyTddPhoneNumber() { return c.str(0x3A4B001FL); }
    public String getTelexNumber() { return c.str(0x3A2C001FL); }
}
