/*
 * Call result listing contacts; null or empty input becomes an empty immutable list, so the field
 * is never null.
 */
package com.lansarix.json;

import java.util.Collections;
import java.util.List;

public class GetContactsData implements CallResponse {
	public final List<ContactData> contacts;

	public GetContactsData(final List<ContactData> contacts) {
		this.contacts = contacts == null || contacts.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(contacts);
	}
}
