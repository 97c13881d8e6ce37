/*
 * Plain holder for a contact's name, work, contact and personal details, extending PreviewDTO;
 * Lombok generates the accessors, toString, equals and hashCode.
 */
package com.example.EmlReader.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * callSuper = true makes equals and hashCode also compare the inherited PreviewDTO fields, so
 * matching contact fields alone do not make two previews equal.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ContactPreviewDTO extends PreviewDTO {
    private String contactName;
    private String contactFileAs;
    private String contactNamePrefix;
    private String contactFirstName;
    private String contactMiddleName;
    private String contactLastName;
    private String contactNameSuffix;
    private String contactNickname;
    private String contactJobTitle;
    private String contactDepartment;
    private String contactCompany;
    private String contactOffice;
    private String contactProfession;
    private String contactManager;
    private String contactAssistant;
    /**
     * Phones, emails and addresses are lists because a contact can have several; they stay null
     * until set.
     */
    private List<String> contactPhones;
    private List<String> contactEmails;
    private String contactWebPage;
    private String contactBusinessWebPage;
    private String contactImAddress;
    private List<String> contactAddresses;
    /**
     * Dates are kept as strings, so nothing here parses or checks their format.
     */
    private String contactBirthday;
    private String contactAnniversary;
    private String contactSpouse;
    private String contactChildren;
    private String contactHobbies;
    private String contactGender;
    private String contactNotes;
}
