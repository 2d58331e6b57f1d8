/*
 * Holds a contact's company, department, job title and phonetic company name.
 */
package com.google.api.services.contact;

public class ContactOrganizationInfo {
    public String mCompany;
    public String mDepartment;
    public String mJobTitle;
    public String mCompanyPhonetic;
    public boolean mIsMain = false;
}
