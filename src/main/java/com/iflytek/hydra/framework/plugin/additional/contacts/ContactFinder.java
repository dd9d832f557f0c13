/*
 * Reads the picked contact in two queries: its id and display name from the contact URI, then
 * every phone number whose contact id matches. The result goes to the response once, on the
 * caller's thread.
 */
package com.iflytek.hydra.framework.plugin.additional.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Reads a contact the picker gave (a Contacts URI) from the contacts provider: its display name
 * and its phone numbers.
 */
public class ContactFinder {

    public void find(Context context, Uri contactUri, ContactResponse response) {
        Contact contact = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            String id = null;
            // A null URI skips both queries, and the response gets null.
            Cursor cursor = contactUri == null ? null : resolver.query(contactUri,
                    new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
            if (cursor != null) {
                // Only the first row is read. An empty cursor leaves contact null, so no phone
                // query runs.
                if (cursor.moveToFirst()) {
                    id = cursor.getString(0);
                    contact = new Contact(cursor.getString(1));
                }
                cursor.close();
            }
            if (contact != null) {
                // Numbers are matched by the id from the first query, passed as a bound argument.
                Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id }, null);
                if (phones != null) {
                    while (phones.moveToNext()) {
                        contact.addPhone(phones.getString(0));
                    }
                    phones.close();
                }
            }
        } catch (SecurityException e) {
            // Without contacts permission a SecurityException is thrown, and the response gets
            // null even if a name was already read.
            contact = null;
        }
        response.onReceived(contact);
    }
}
