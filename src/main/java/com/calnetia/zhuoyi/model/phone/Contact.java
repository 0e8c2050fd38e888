/*
 * Serializable record of one address-book contact: an id, a display name, its phone numbers and a
 * one-character sort key. ContactsManager fills it while loading, writes it back to the device,
 * compares two instances and sorts by sortLetter. The setters store the given list references as
 * they are, so later changes to a caller's list show through this object.
 */
package com.calnetia.zhuoyi.model.phone;

import com.calnetia.zhuoyi.model.BaseModel;

import java.util.List;

public class Contact extends BaseModel{
    private String contactId;
    private String name;
    /**
     * Parallel to phoneNumberTypes and phoneNumberLabels: index i of all three describes the same
     * number, and ContactsManager writes and compares them by that index.
     */
    private List<String> phoneNumbers;
    private List<Integer> phoneNumberTypes;
    private List<String> phoneNumberLabels;
    /**
     * ContactsManager sets this to one upper-case letter A–Z or to "#". Its comparator calls
     * equals on it, so a contact must have it set before it is sorted.
     */
    private String sortLetter;

    public Contact(){

    }

    /**
     * Leaves phoneNumberTypes and phoneNumberLabels null, so such a contact needs both set before
     * ContactsManager.addContact or compareContact reads them.
     */
    public Contact(String id, String name, List<String> phoneNumbers, String sortLetter) {
        this.contactId = id;
        this.name = name;
        this.phoneNumbers = phoneNumbers;
        this.sortLetter = sortLetter;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<Integer> getPhoneNumberTypes() {
        return phoneNumberTypes;
    }

    public void setPhoneNumberTypes(List<Integer> phoneNumberTypes) {
        this.phoneNumberTypes = phoneNumberTypes;
    }

    public List<String> getPhoneNumberLabels() {
        return phoneNumberLabels;
    }

    public void setPhoneNumberLabels(List<String> phoneNumberLabels) {
        this.phoneNumberLabels = phoneNumberLabels;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }
}
