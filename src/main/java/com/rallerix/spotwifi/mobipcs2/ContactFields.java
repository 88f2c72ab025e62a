/*
 * Holds parallel arrays of field keys for up to three phones and three emails; index i of each
 * value array pairs with index i of its type array.
 */
package com.rallerix.spotwifi.mobipcs2;

public final class ContactFields {
	public static final String[] phones = new String[] {"phone", "secondary_phone", "tertiary_phone"};
	public static final String[] phoneTypes = new String[] {"phone_type", "secondary_phone_type", "tertiary_phone_type"};
	public static final String[] emails = new String[] {"email", "secondary_email", "tertiary_email"};
	public static final String[] emailTypes = new String[] {"email_type", "secondary_email_type", "tertiary_email_type"};
}
