/*
 * Reads the device contacts provider into the app's contact model. getRawContacts lists the raw
 * contacts that are not marked deleted, with their version and account. getContact then loads
 * every data row of one raw contact and sends each row, by mimetype, to a private reader that
 * copies the generic dataN columns into a model object; the caller then stamps that object with
 * the contact id and mimetype. Group rows need a second query, through readGroup and
 * getGroupTitle, to turn a group id into a title. The static helpers are independent lookups:
 * group id by title, display name by phone number and photo bitmap by phone number.
 */
package com.jalnerel.mobilecare.framework.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import com.jalnerel.mobilecare.slidemenu.pl.model.Contact;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactAddress;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactEmail;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactIM;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactName;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactOrganization;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactOtherData;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactPhone;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactRaw;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactWebsite;

import java.io.InputStream;
import java.util.ArrayList;

public class ContactReader {
    /**
     * Kept for readGroup, which passes it to getGroupTitle to open a second provider query.
     */
    private Context context;
    /**
     * Shared by getRawContacts and getContact; the static helpers use the resolver of the Context
     * they are given instead.
     */
    private ContentResolver contentResolver;

    public ContactReader() {
        // AppEnvironment must already hold a Context when a reader is built, or the next line has
        // nothing to get a resolver from.
        context = AppEnvironment.getContext();
        contentResolver = context.getContentResolver();
    }

    /**
     * Expects a cursor positioned on a structured-name data row; the name parts come from the
     * numbered generic columns whose meaning is fixed by that mimetype.
     */
    private ContactName readName(Cursor cursor) {
        ContactName name = new ContactName();
        // "_id" is the data row id, not the contact id; getContact sets contactid separately after
        // this returns.
        name.nameid = cursor.getLong(cursor.getColumnIndex("_id"));
        name.firstname = cursor.getString(cursor
                .getColumnIndex("data2"));
        name.middlename = cursor
                .getString(cursor.getColumnIndex("data5"));
        name.lastname = cursor.getString(cursor
                .getColumnIndex("data3"));
        cursor.getString(cursor.getColumnIndex("data2"));
        name.prefix = cursor.getString(cursor.getColumnIndex("data4"));
        name.suffix = cursor.getString(cursor.getColumnIndex("data6"));

        // The phonetic given and family names come from data7 and data9; the phonetic middle name
        // column is not read.
        name.firstnamephonetic = cursor.getString(cursor
                .getColumnIndex("data7"));
        name.lastnamephonetic = cursor.getString(cursor
                .getColumnIndex("data9"));
        return name;
    }
    
    /**
     * Phone rows keep the numeric type from data2 and the free-text label from data3; the label is
     * what a custom type shows.
     */
    private ContactPhone readPhone(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int type = cursor.getInt(cursor.getColumnIndex("data2"));
        String value = cursor.getString(cursor.getColumnIndex("data1"));
        String label = cursor.getString(cursor.getColumnIndex("data3"));
        ContactPhone phone = new ContactPhone();
        phone.id = id;
        phone.type = type;
        phone.label = label;
        phone.value = value;

        return phone;
    }

    /**
     * Turns the literal text "null" into an empty string; a real SQL NULL still comes back as a
     * Java null.
     */
    private ContactOtherData readNickname(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String value = cursor.getString(cursor.getColumnIndex("data1"));
        if ("null".equals(value)) {
            value = "";
        }
        ContactOtherData otherData = new ContactOtherData();
        otherData.id = id;
        otherData.value = value;
        return otherData;
    }

    /**
     * Only the data1 value is read and the event type in data2 is ignored, so getContact files
     * every event row under birthdays, whatever kind of event it is.
     */
    private ContactOtherData readEvent(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String value = cursor.getString(cursor.getColumnIndex("data1"));
        if ("null".equals(value)) {
            value = "";
        }
        ContactOtherData otherData = new ContactOtherData();
        otherData.id = id;
        otherData.value = value;
        return otherData;
    }

    /**
     * Same shape as readNickname: the row id plus data1, with the text "null" turned into "".
     */
    private ContactOtherData readNote(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String value = cursor.getString(cursor.getColumnIndex("data1"));
        if ("null".equals(value)) {
            value = "";
        }
        ContactOtherData otherData = new ContactOtherData();
        otherData.id = id;
        otherData.value = value;
        return otherData;
    }

    private ContactEmail readEmail(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int type = cursor.getInt(cursor.getColumnIndex("data2"));
        String value = cursor.getString(cursor.getColumnIndex("data1"));
        String label = cursor.getString(cursor.getColumnIndex("data3"));
        ContactEmail email = new ContactEmail();
        email.id = id;
        email.type = type;
        email.label = label;
        email.value = value;
        return email;
    }

    /**
     * Company comes from data1, title from data4 and department from data5; the one title value is
     * stored in both title and jobtitle.
     */
    private ContactOrganization readOrganization(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int type = cursor.getInt(cursor.getColumnIndex("data2"));
        String label = cursor.getString(cursor.getColumnIndex("data3"));
        String department = cursor.getString(cursor.getColumnIndex("data5"));
        String company = cursor.getString(cursor.getColumnIndex("data1"));
        String jobtitle = cursor.getString(cursor.getColumnIndex("data4"));

        ContactOrganization org = new ContactOrganization();
        org.id = id;
        org.type = type;
        org.label = label;
        org.company = company;
        org.title = jobtitle;
        org.jobtitle = jobtitle;
        org.department = department;
        return org;

    }

    private ContactWebsite readWebsite(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String url = cursor.getString(cursor.getColumnIndex("data1"));
        int type = cursor.getInt(cursor.getColumnIndex("data2"));
        String label = cursor.getString(cursor.getColumnIndex("data3"));

        ContactWebsite website = new ContactWebsite();
        website.id = id;
        website.value = url;
        website.type = type;
        website.label = label;
        return website;
    }

    /**
     * Reads the address (data1), type and label, and the protocol code with its custom name from
     * data5 and data6.
     */
    private ContactIM readIm(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String data = cursor.getString(cursor.getColumnIndex("data1"));
        String label = cursor.getString(cursor.getColumnIndex("data3"));
        int type = cursor.getInt(cursor.getColumnIndex("data2"));
        int protocol = cursor.getInt(cursor.getColumnIndex("data5"));
        String customProtocol = cursor.getString(cursor.getColumnIndex("data6"));

        ContactIM im = new ContactIM();
        im.id = id;
        im.value = data;
        im.type = type;
        im.label = label;
        im.protocol = protocol;
        im.customProtocol = customProtocol;

        // getProtocolLabel turns the protocol code into a localized name using the app's
        // resources; for the custom protocol code it returns the customProtocol text instead.
        CharSequence protocolString = Im.getProtocolLabel(AppEnvironment.getContext().getResources(), protocol,
                customProtocol);
        im.name = protocolString.toString();
        return im;
    }

    /**
     * The address parts come from data4 to data10, one column per field, in the order written
     * below; the type and label follow the same pattern as phone and email.
     */
    private ContactAddress readAddress(Cursor cursor) {
        long aid = cursor.getLong(cursor.getColumnIndex("_id"));
        int type = cursor.getInt(cursor.getColumnIndex("data2"));
        String label = cursor.getString(cursor.getColumnIndex("data3"));

        ContactAddress address = new ContactAddress();
        address.id = aid;
        address.type = type;
        address.label = label;

        address.street = cursor.getString(cursor.getColumnIndex("data4"));
        address.po = cursor.getString(cursor.getColumnIndex("data5"));
        address.neighborhood = cursor.getString(cursor.getColumnIndex("data6"));
        address.city = cursor.getString(cursor.getColumnIndex("data7"));
        address.state = cursor.getString(cursor.getColumnIndex("data8"));
        address.zip = cursor.getString(cursor.getColumnIndex("data9"));
        address.country = cursor.getString(cursor.getColumnIndex("data10"));
        return address;
    }

    private byte[] readPhoto(Cursor cursor) {
        // data15 holds the photo blob; getContact includes it in its projection as Photo.PHOTO, so
        // the column exists here. The value may be null or empty.
        return cursor.getBlob(cursor.getColumnIndex("data15"));
    }

    /**
     * get contactid, version numbers and account for every contact
     */
    public ArrayList<ContactRaw> getRawContacts() {
        // The list is created before the query so that a null cursor or an exception still gives
        // the caller a list and never null.
        ArrayList<ContactRaw> contactlist = new ArrayList<>();

        Cursor cursor = null;

        // Only rows whose deleted flag is 0 are returned; raw contacts flagged for deletion are
        // left out.
        try {
            // Make the query.
            cursor = contentResolver
                    .query( RawContacts.CONTENT_URI,
                            new String[]{RawContacts._ID,
                                    RawContacts.VERSION,
                                    RawContacts.ACCOUNT_NAME,
                                    RawContacts.ACCOUNT_TYPE},
                            "deleted = 0", // not
                            // including
                            // deleted
                            // contacts
                            null, null);

            // The query can return null; the finally block below still runs and skips the close.
            if (cursor == null) {
                return contactlist;
            }
            // Each contactid is a raw contact _ID, the same kind of id that getContact expects.
            while (cursor.moveToNext()) {
                ContactRaw contactraw = new ContactRaw();
                contactraw.contactid = cursor.getLong(cursor
                        .getColumnIndex(RawContacts._ID));
                contactraw.version = cursor.getInt(cursor
                        .getColumnIndex(RawContacts.VERSION));
                contactraw.accountname = cursor.getString(cursor
                        .getColumnIndex(RawContacts.ACCOUNT_NAME));
                contactraw.accounttype = cursor.getString(cursor
                        .getColumnIndex(RawContacts.ACCOUNT_TYPE));
                // If reading a row throws, the catch ignores it, and the rows added so far are
                // returned as a partial list.
                contactlist.add(contactraw);
            }
        } catch (Exception e) {

        } finally {
            // Runs on every path, including the early return, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactlist;
    }

    /**
     * @param contactid raw contact id
     * @param withPhoto when true, the photo is read as well
     * @return the contact, or null if it has no data rows
     */
    public Contact getContact(long contactid, boolean withPhoto) {
        // Loads all data rows of one raw contact. Photo.PHOTO is the data15 column, so readPhoto
        // can find its column only because it is in this projection. The contact is returned only
        // if every row reads without an exception; otherwise the partly filled contact is dropped
        // and null is returned.
        String[] projection = new String[]{ // for data table
                Data.DATA1, // general
                Data.DATA2, // general
                Data.DATA3, // general
                Data.DATA4, // general
                Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9,
                Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13,
                Data.DATA14, ContactsContract.CommonDataKinds.Photo.PHOTO, Data.DATA_VERSION,
                Data.MIMETYPE, Data._ID};

        // contactid is a long, so concatenating it gives a plain numeric comparison with no
        // quoting.
        String where = Data.RAW_CONTACT_ID + " = " + contactid;

        Cursor cursor = null;

        try {
            cursor = contentResolver.query(Data.CONTENT_URI, projection,
                    where, null, null);
            // A raw contact with no data rows gives null, not an empty Contact.
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }

            Contact contact = new Contact();
            while (cursor.moveToNext()) {
                String mimetype = cursor.getString(cursor
                        .getColumnIndex(Data.MIMETYPE));

                // Name, nickname and photo are single-valued: if two rows of that kind exist, the
                // later row replaces the earlier one. Every other kind is appended to a list.
                if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    ContactName name = readName(cursor);
                    contact.name = name;
                    name.contactid = contactid;
                    name.mimetype = mimetype;
                } else if (mimetype.equals(Nickname.CONTENT_ITEM_TYPE)) {
                    ContactOtherData otherData = readNickname(cursor);
                    contact.nickName = otherData;
                    otherData.contactid = contactid;
                    otherData.mimetype = mimetype;
                } else if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                    ContactPhone phone = readPhone(cursor);
                    phone.contactid = contactid;
                    phone.mimetype = mimetype;
                    contact.phone.add(phone);
                } else if (mimetype.equals(Event.CONTENT_ITEM_TYPE)) {
                    ContactOtherData otherData = readEvent(cursor);
                    otherData.contactid = contactid;
                    otherData.mimetype = mimetype;
                    contact.birthdays.add(otherData);
                } else if (mimetype.equals(Note.CONTENT_ITEM_TYPE)) {
                    ContactOtherData otherData = readNote(cursor);
                    otherData.contactid = contactid;
                    otherData.mimetype = mimetype;
                    contact.notes.add(otherData);
                } else if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
                    ContactEmail email = readEmail(cursor);
                    email.contactid = contactid;
                    email.mimetype = mimetype;
                    contact.email.add(email);
                } else if (mimetype.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                    // readGroup returns null when the group's title is missing or blank, so such
                    // memberships are skipped rather than added empty.
                    ContactOtherData groupData = readGroup(cursor);
                    if (groupData != null) {
                        groupData.contactid = contactid;
                        groupData.mimetype = mimetype;
                        contact.groupnames.add(groupData);
                    }
                } else if (mimetype.equals(Organization.CONTENT_ITEM_TYPE)) {
                    ContactOrganization organization = readOrganization(cursor);
                    organization.contactid = contactid;
                    organization.mimetype = mimetype;
                    contact.organization.add(organization);
                } else if (mimetype.equals(Website.CONTENT_ITEM_TYPE)) {
                    ContactWebsite website = readWebsite(cursor);
                    website.contactid = contactid;
                    website.mimetype = mimetype;
                    contact.websites.add(website);
                } else if (mimetype.equals(Im.CONTENT_ITEM_TYPE)) {
                    ContactIM im = readIm(cursor);
                    im.contactid = contactid;
                    im.mimetype = mimetype;
                    contact.im.add(im);
                } else if (mimetype.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                    ContactAddress address = readAddress(cursor);
                    address.contactid = contactid;
                    address.mimetype = mimetype;
                    contact.address.add(address);
                } else if (mimetype
                        .equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) && withPhoto) {
                    byte[] pic = readPhoto(cursor);
                    if (pic != null && pic.length > 0) {
                        ContactOtherData otherData = new ContactOtherData();
                        otherData.contactid = contactid;
                        otherData.mimetype = mimetype;
                        contact.photo = otherData;
                        // Flag 0 is Base64.DEFAULT, so the encoded text contains line breaks. A
                        // photo of 3000 bytes becomes 4000 Base64 characters before the line
                        // breaks are added.
                        otherData.value = Base64.encodeToString(pic, 0);
                    }

                }

            }

            return contact;
        } catch (Exception e) {
            // The trace is printed, the finally block closes the cursor, and the method falls
            // through to return null.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * For a group-membership row, data1 holds the group's row id. Each such row costs one extra
     * query in getGroupTitle, and the row is dropped when the title comes back null or only
     * whitespace.
     */
    private ContactOtherData readGroup(Cursor cursor) {
        if (cursor != null) {
            long groupid = cursor.getLong(cursor.getColumnIndex(Data.DATA1));
            String title = getGroupTitle(context,groupid);
            if (title != null && title.trim().length() > 0) {
                ContactOtherData groupname = new ContactOtherData();
                groupname.id = groupid;
                groupname.value = title;
                return groupname;
            }
        }
        return null;
    }

    /**
     * get the title for a specific groupid
     */
    private String getGroupTitle(Context context, long groupid) {
        // title stays null when no group has this id or when the query throws.
        String title = null;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();

            cursor = resolver
                    .query( ContactsContract.Groups.CONTENT_URI,
                    new String[]{ContactsContract.Groups.TITLE},
                            ContactsContract.Groups._ID + "=?",
                            new String[]{String.valueOf(groupid)},
                            null);

            // When no group matches, moveToFirst is false and null is returned.
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor
                        .getColumnIndexOrThrow(ContactsContract.Groups.TITLE));
            }

        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return title;
    }

    /**
     * get a groupid based on a group title
     */
    public static long getGroupId(Context context, String title) {
        // A null or whitespace-only title returns -1 without querying; -1 also means no match or a
        // failed query.
        if (title == null || title.trim().length() == 0) {
            return -1;
        }
        long groupid = -1;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();

            // The query has no sort order, so if several groups share the title, the id of
            // whichever row the provider returns first wins.
            cursor = resolver
                    .query( ContactsContract.Groups.CONTENT_URI,
                    new String[]{ContactsContract.Groups._ID},
                            ContactsContract.Groups.TITLE + "=?",
                            new String[]{title}, null);

            if (cursor.moveToFirst()) {
                groupid = cursor.getLong(cursor
                        .getColumnIndexOrThrow(ContactsContract.Groups._ID));

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupid;
    }

    /**
     * Returns null for an empty number, for no match, or when the query throws.
     */
    public static String getContactNameByNumber(Context context,
            String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        // The number is URI-encoded before it is appended, so characters such as '+' or '#' stay
        // part of the path segment.
        Uri uri = Uri.withAppendedPath(
                PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = new String[]{PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME};
        Cursor cursor = null;
        String name = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null,
                    null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // Index 1 is DISPLAY_NAME because it is second in the projection; moving it in
                    // the projection would change what this reads.
                    name = cursor.getString(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;

    }

    public static Bitmap getContactPhoto(Context context,
            String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        // Unlike getContactNameByNumber, this number is appended without encoding, and the query
        // asks for all columns.
        String filterUriString = "content://com.android.contacts/data/phones/filter/"
                + phoneNumber;
        Uri filterUri = Uri.parse(filterUriString);
        Cursor cursor = null;
        InputStream is = null;
        try {
            cursor = context.getContentResolver().query(filterUri, null, null, null,
                    null);
            if (cursor != null && cursor.moveToNext()) {
                // Only the first matching row is used, and its contact_id is the aggregate
                // contact, whose photo stream is opened below.
                Long contactId = cursor.getLong(cursor
                        .getColumnIndex("contact_id"));
                Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                        contactId);
                is = Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), uri);
                // The bitmap is decoded before the finally block runs, so closing the stream
                // afterwards does not affect the returned image.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs on every path, including the return inside the try and the case where no stream
            // was opened.
            IoUtils.closeQuietly(is);
        }
        return null;
    }

}
