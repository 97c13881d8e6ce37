// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiContactTelephonePropertySet {
    public String getBusinessTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getBusiness2TelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getMobileTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getHomeTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getHome2TelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getAssistantTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getCompanyMainTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getCallbackTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getCarTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getOtherTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getPagerTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getPrimaryTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getRadioTelephoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getIsdnNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getTtyTddPhoneNumber() { throw new UnsupportedOperationException("TODO"); }
    public String getTelexNumber() { throw new UnsupportedOperationException("TODO"); }
}
