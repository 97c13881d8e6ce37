// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** One postal address of a contact. */
public class MapiContactPhysicalAddress {
    private final String street, city, stateOrProvince, postalCode, country;

    MapiContactPhysicalAddress(String street, String city, String stateOrProvince, String postalCode, String country) {
        this.street = street;
        this.city = city;
        this.stateOrProvince = stateOrProvince;
        this.postalCode = postalCode;
        this.country = country;
    }

    public String getStreet() { return street; }
    public String getCity() { return city; }
    public String getStateOrProvince() { return stateOrProvince; }
    public String getPostalCode() { return postalCode; }
    public String getCountry() { return country; }
}
