/*
 * Holds a contact's name with email and phone lists; a null or empty list is stored as null,
 * otherwise as an unmodifiable view that still reflects later changes to the caller's list.
 */
package com.lansarix.json;

import java.util.Collections;
import java.util.List;

public class ContactData {
	public final String name;
	public final List<String> emails;
	public final List<String> phones;

	public ContactData(String name, final List<String> emails, final List<String> phonenumbers) {
		this.name = name;
		this.emails = emails == null || emails.isEmpty() ? null : Collections.unmodifiableList(emails);
		this.phones = phonenumbers == null || phonenumbers.isEmpty() ? null : Collections.unmodifiableList(phonenumbers);
	}
}
