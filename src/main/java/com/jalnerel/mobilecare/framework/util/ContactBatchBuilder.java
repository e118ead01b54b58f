/*
 * Turns the app's Contact model objects into ContentProviderOperation lists for the Android
 * contacts provider and runs them through applyBatch. saveContact builds a full-contact batch with
 * addContactOperations. It starts with one RawContacts insert, and every data row after it links
 * back to that insert by its position in the list. The other public builders each return one
 * operation that inserts, updates or deletes a single Data row, selected by a stored row id or raw
 * contact id, so callers can gather them into their own list and pass it to applyBatch. The
 * deleteAllContacts, deleteContactById and deleteGroupByTitle methods build and run their batches
 * themselves and report success as a boolean. Every provider call goes through the Context held in
 * the one field.
 */
package com.jalnerel.mobilecare.framework.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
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

import java.util.ArrayList;

/**
 * Holds no state besides the Context, so one instance can build any number of batches; building an
 * operation never touches the provider, only applyBatch and createGroupId do.
 */
public class ContactBatchBuilder {

	/**
	 * Taken from AppEnvironment when the instance is created, so that environment must already
	 * have a Context by then; every content resolver call in this class uses it.
	 */
	private Context context = AppEnvironment.getContext();

	/**
	 * Appends one RawContacts insert and then one Data insert per filled field of the contact to
	 * operations. Each Data insert uses a back reference to the raw contact's position, so the
	 * provider fills in the new raw contact id when the batch runs. The phone, email, notes,
	 * birthdays, address, organization, websites and im lists are iterated without a null check
	 * and must be non-null; groupnames, photo and nickName may be null.
	 */
	private void addContactOperations(Contact contact, ArrayList<ContentProviderOperation> operations) {
		// The raw contact insert is appended next, so its index equals the current list size: from
		// saveContact's fresh list this is 0, but a list already holding 5 operations would give
		// 5, and every back reference below uses that value.
		int rawContactInsertIndex = operations.size();

		// Replaces a null raw with an empty ContactRaw on the caller's object, so the passed
		// contact is changed as a side effect.
		if (contact.raw == null) {
			contact.raw = new ContactRaw();
		}

		// Disabling aggregation keeps the provider from joining this raw contact with existing
		// contacts automatically, and a null account type and name make it a local raw contact not
		// tied to any account.
		operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		// An empty ContactName means a StructuredName row is always inserted, even if all of its
		// columns end up null.
		if (contact.name == null) {
			contact.name = new ContactName();
		}

		// The first name goes into data2 and the last name into data3
		operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,contact.name.firstname).withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.name.middlename).withValue(
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.name.lastname).withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contact.name.prefix).withValue(
						ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.name.suffix).withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.name.firstnamephonetic).withValue(
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contact.name.lastnamephonetic).build());


		// ====================================================================================
		// Add the groupnames (group_id/group_title)
		if (contact.groupnames != null && contact.groupnames.size() > 0) {
			// Each group title is resolved to a Groups row id right away, outside the batch.
			for (ContactOtherData group : contact.groupnames) {
				// ContactReader.getGroupId returning -1 is treated as no group with that title.
				long gid = ContactReader.getGroupId(context, group.value);
				if(gid == -1){
					// createGroupId inserts the group immediately, so a new group stays in the
					// provider even if the batch later fails.
					gid = createGroupId(group.value);
				}
				// Only a real group id gets a GroupMembership row; a title that still yields -1 is
				// skipped without error.
				if(gid != -1) {

					operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, gid).build());
				}
			}
		}

		// ====================================================================================
		// Add the photo...

		if (contact.photo != null && contact.photo.value != null && contact.photo.value.trim().length() > 0) {
			// The photo is inserted only when the string is non-blank after trimming. The
			// untrimmed string is what gets decoded, and Base64.decode throws
			// IllegalArgumentException on invalid input, which aborts the whole method.
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(
							ContactsContract.CommonDataKinds.Photo.PHOTO, Base64.decode(contact.photo.value, Base64.DEFAULT)).build());
		}

		// ====================================================================================
		// Insert Phone key/value pairs...
		for (ContactPhone entry : contact.phone) {
			// A type of 0 or below is replaced with TYPE_HOME, so a phone entry with type 0 is
			// stored as a home number; a positive type is written unchanged.
			int type = entry.type;
			if (type <= 0) {
				type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			}
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, entry.value).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, entry.label).build());
		}

		// ====================================================================================
		// Insert Email key/value pairs...
		for (ContactEmail entry : contact.email) {
			// Same defaulting as for phones: a type of 0 or below becomes Email.TYPE_HOME.
			int type = entry.type;
			if (type <= 0) {
				type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			}
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, entry.value).withValue(ContactsContract.CommonDataKinds.Email.TYPE,
							type).withValue(ContactsContract.CommonDataKinds.Email.LABEL, entry.label).build());
		}

		// Each note becomes its own Note row, so two entries give two rows.
		for (ContactOtherData note : contact.notes) {
			operations
					.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Note.NOTE, note.value).build());
		}

		// Every birthday is written as an Event row with TYPE_BIRTHDAY, and its value is stored as
		// the start date text without parsing.
		for (ContactOtherData entry : contact.birthdays) {
			operations
					.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY).withValue(ContactsContract.CommonDataKinds.Event.START_DATE, entry.value).build());
		}

		// ====================================================================================
		// Add the address...

		for (ContactAddress address : contact.address) {
			// Unlike phones and emails, address type is passed through unchanged with no default.
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.street)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, address.po)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.neighborhood)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.city)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.state)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.zip)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.country)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, address.type)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.label)
							.build());
		}

		// ====================================================================================
		// Insert the Organization data...

		for (ContactOrganization entry : contact.organization) {
			// The model's jobtitle goes to the TITLE column and its title goes to JOB_DESCRIPTION.
			operations
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactInsertIndex)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, entry.company)
							.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, entry.jobtitle)
							.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, entry.title)
							.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, entry.type)
							.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, entry.label)
							.build());
		}

		// ====================================================================================
		// Add the Websites...
		for (ContactWebsite website : contact.websites) {
			// Website type and label are written as given, with no default type.
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Website.URL, website.value)
					.withValue(ContactsContract.CommonDataKinds.Website.TYPE, website.type).withValue(ContactsContract.CommonDataKinds.Website.LABEL, website.label)
					.build());

		}

		// ====================================================================================
		// Add the IM...
		for (ContactIM im : contact.im) {
			// Protocol and custom protocol are written as given; the value goes into Im.DATA.
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, rawContactInsertIndex)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Im.DATA, im.value)
					.withValue(ContactsContract.CommonDataKinds.Im.TYPE, im.type).withValue(ContactsContract.CommonDataKinds.Im.LABEL, im.label).withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.protocol)
					.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, im.customProtocol).build());
		}

		// Insert the nickname data...
		if (contact.nickName != null && contact.nickName.value != null && contact.nickName.value.trim().length() > 0) {
			// The nickname row is added only for a non-blank value, and it is stored trimmed, so "
			// Bo " is saved as "Bo".
			operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, rawContactInsertIndex).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, contact.nickName.value.trim())
					.build());
		}
	}

	/**
	 * Builds a delete of the single Data row whose _ID equals phone.id; it is not applied until
	 * the returned operation is run in a batch.
	 */
	public ContentProviderOperation deletePhoneOperation(ContactPhone phone) {
		return (ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(phone.id)}).build());
	}

	/**
	 * Deletes one Data row by its _ID, whatever its MIME type.
	 */
	public ContentProviderOperation deleteDataById(long id){
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[] { String.valueOf(id) })
				.build();
	}

	/**
	 * Same single-row Data delete by _ID as deleteDataById.
	 */
	public ContentProviderOperation deleteDataRecordById(long id){
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[] { String.valueOf(id) })
				.build();
	}

	/**
	 * Overwrites every postal column of the Data row whose _ID is addr.id, null fields included.
	 * The selection does not check the MIME type, so the id must point to an address row.
	 */
	public ContentProviderOperation updateAddressOperation(ContactAddress addr) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addr.street)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, addr.po)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, addr.neighborhood)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addr.city)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addr.state)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addr.zip)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addr.country)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,addr.type)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addr.label)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(addr.id)}).build());
	}

	/**
	 * Updates address, type and label of the Data row with _ID equal to email.id; the type is
	 * written as given, without the TYPE_HOME default used on insert.
	 */
	public ContentProviderOperation updateEmailOperation(ContactEmail email) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.CommonDataKinds.Email.LABEL, email.label)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.type)
				.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.value)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(email.id)}).build());
	}

	/**
	 * Sets the same three email columns on the same row as updateEmailOperation; the order of
	 * withValue calls does not change the result.
	 */
	public ContentProviderOperation rebuildEmailUpdate(ContactEmail email) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.value)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.type)
				.withValue(ContactsContract.CommonDataKinds.Email.LABEL, email.label)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(email.id)}).build());
	}

	/**
	 * Rewrites all five IM columns of the Data row with _ID equal to im.id, so a null protocol or
	 * label in the model clears the stored value.
	 */
	public ContentProviderOperation updateImOperation(ContactIM im) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.CommonDataKinds.Im.DATA, im.value)
				.withValue(ContactsContract.CommonDataKinds.Im.TYPE, im.type)
				.withValue(ContactsContract.CommonDataKinds.Im.LABEL, im.label)
				.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.protocol)
				.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, im.customProtocol)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(im.id)}).build());
	}

	public ContentProviderOperation updateNameOperation(ContactName name) {
		// The same name mapping as the insert above is used here: firstname goes to GIVEN_NAME and
		// lastname to FAMILY_NAME. The row is selected by nameid, not by id.
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withValue(StructuredName.GIVEN_NAME, name.firstname)
				.withValue(StructuredName.MIDDLE_NAME, name.middlename).withValue(StructuredName.FAMILY_NAME, name.lastname)
				.withValue(StructuredName.PREFIX, name.prefix)
				.withValue(StructuredName.SUFFIX, name.suffix)
				.withValue(StructuredName.PHONETIC_GIVEN_NAME, name.firstnamephonetic)
				.withValue(StructuredName.PHONETIC_FAMILY_NAME, name.lastnamephonetic)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(name.nameid)}).build());
	}

	/**
	 * Trims the value before storing it, the same as on insert; a null value makes trim throw
	 * NullPointerException while the operation is being built.
	 */
	public ContentProviderOperation updateNickNameOperation(ContactOtherData ne) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, ne.value.trim())
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(ne.id)}).build());
	}

	/**
	 * Replaces the note text of the Data row whose _ID is ne.id; the value is stored untrimmed.
	 */
	public ContentProviderOperation updateNoteOperation(ContactOtherData ne) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, ne.value)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(ne.id)}).build());
	}

	/**
	 * Uses the same column mapping as the insert, jobtitle to TITLE and title to JOB_DESCRIPTION,
	 * so reads and writes stay consistent.
	 */
	public ContentProviderOperation updateOrganizationOperation(ContactOrganization org) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, org.company)
				.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, org.jobtitle).withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, org.title)
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, org.type).withValue(ContactsContract.CommonDataKinds.Organization.LABEL, org.label)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(org.id)}).build());
	}

	/**
	 * Writes number, type and label to the Data row with _ID equal to phone.id; a type of 0 is
	 * stored as 0 here, unlike in addContactOperations.
	 */
	public ContentProviderOperation updatePhoneOperation(ContactPhone phone) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.value)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.type)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phone.label)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(phone.id)}).build());
	}

	/**
	 * Decodes the Base64 string into bytes while the operation is being built, so a bad string
	 * fails here rather than when the batch runs.
	 */
	public ContentProviderOperation updatePhotoOperation(ContactOtherData ph) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, Base64.decode(ph.value, Base64.DEFAULT))
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(ph.id)}).build());
	}

	/**
	 * Rewrites URL, type and label of the Data row with _ID equal to site.id.
	 */
	public ContentProviderOperation updateWebsiteOperation(ContactWebsite site) {
		return (ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.CommonDataKinds.Website.URL, site.value)
				.withValue(ContactsContract.CommonDataKinds.Website.TYPE, site.type)
				.withValue(ContactsContract.CommonDataKinds.Website.LABEL, site.label)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(site.id)}).build());
	}

	// =======================================================================
	// Helper methods for INSERT batch modifications
	// =======================================================================

	public ContentProviderOperation insertAddressOperation(ContactAddress addr) {
		// Single-row inserts set RAW_CONTACT_ID from the model's contactid directly instead of
		// using a back reference, so they attach to a raw contact that already exists and can be
		// batched on their own.
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, addr.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addr.street)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, addr.po)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, addr.neighborhood)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addr.city)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addr.state)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addr.zip)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addr.country)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addr.type)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addr.label)
				.build();
	}

	public ContentProviderOperation insertEmailWithEventType(ContactEmail email) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, email.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.LABEL, email.label)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.type)
				.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.value)
				.build();
	}

	/**
	 * Adds an email row to the existing raw contact addr.contactid names; the type is passed
	 * through without a default.
	 */
	public ContentProviderOperation insertEmailOperation(ContactEmail email) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, email.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.value)
				.withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.type)
				.withValue(ContactsContract.CommonDataKinds.Email.LABEL, email.label)
				.build();
	}

	/**
	 * Inserts a Groups row with only a title, at once and outside any batch, and returns the id
	 * parsed from the URI the provider returns.
	 */
	public long createGroupId(String groupName) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Groups.TITLE, groupName);
		// A group created this way has no account set in the values.
		Uri insert = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, cv);
		// ContentUris.parseId reads the last path segment of the returned URI, for example 17 from
		// a URI ending in /groups/17.
		return ContentUris.parseId(insert);
	}

	/**
	 * Adds an IM row to the existing raw contact im.contactid names, with all five IM columns
	 * taken from the model.
	 */
	public ContentProviderOperation insertImOperation(ContactIM im) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, im.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Im.DATA, im.value)
				.withValue(ContactsContract.CommonDataKinds.Im.TYPE, im.type)
				.withValue(ContactsContract.CommonDataKinds.Im.LABEL, im.label)
				.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, im.protocol)
				.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, im.customProtocol)
				.build();
	}

	public ContentProviderOperation insertNameOperation(ContactName name) {
		// The name columns are mapped the same way as in addContactOperations: firstname goes to
		// GIVEN_NAME and lastname to FAMILY_NAME.
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, name.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name.firstname)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, name.middlename)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, name.lastname)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, name.prefix)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, name.suffix)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, name.firstnamephonetic)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, name.lastnamephonetic)
				.build();
	}

	/**
	 * Inserts a whole new contact in one batch and returns the new raw contact id, or -1 if the
	 * provider returns no results. RemoteException and OperationApplicationException from the
	 * batch are passed on to the caller.
	 */
	public long saveContact(Contact contact) throws RemoteException, OperationApplicationException {

		ArrayList<ContentProviderOperation> insertOperations = new ArrayList<ContentProviderOperation>();

		// The list starts empty, so the raw contact insert lands at index 0 and every data row
		// refers back to index 0.
		addContactOperations(contact, insertOperations);

		// The whole list is applied as one batch, so if any operation fails,
		// OperationApplicationException is thrown and no id is returned.
		ContentProviderResult[] results = applyBatch(insertOperations);

		long id = -1;

		if (results != null && results.length > 0) {
			// results[0] belongs to the RawContacts insert, the first operation added, so a URI
			// ending in /raw_contacts/42 gives 42.
			id = ContentUris.parseId(results[0].uri);
		}

		return id;
	}

	/**
	 * Stores the trimmed nickname for the raw contact in nickname.contactid; a null value throws
	 * NullPointerException when the operation is built.
	 */
	public ContentProviderOperation insertNickNameOperation(ContactOtherData nickname) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, nickname.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickname.value.trim())
				.build();
	}

	/**
	 * Adds a note row holding the value as given to the raw contact in note.contactid.
	 */
	public ContentProviderOperation insertNoteOperation(ContactOtherData note) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, note.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note.value)
				.build();
	}

	/**
	 * Adds an organization row to the raw contact in org.contactid using the same column mapping
	 * as the full-contact insert.
	 */
	public ContentProviderOperation insertOrganizationOperation(ContactOrganization org) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, org.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, org.company)
				.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, org.jobtitle)
				.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, org.title)
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, org.type)
				.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, org.label)
				.build();
	}

	/**
	 * Adds a phone row to the raw contact in phone.contactid; the type is taken as given.
	 */
	public ContentProviderOperation insertPhoneOperation(ContactPhone phone) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, phone.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.value)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.type)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phone.label)
				.build();
	}

	/**
	 * The Base64 string is decoded when the operation is built, so invalid input throws
	 * IllegalArgumentException here.
	 */
	public ContentProviderOperation insertPhotoOperation(ContactOtherData photo) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, photo.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, Base64.decode(photo.value, Base64.DEFAULT))
				.build();
	}

	/**
	 * Adds a website row to the raw contact in site.contactid with URL, type and label from the
	 * model.
	 */
	public ContentProviderOperation insertWebsiteOperation(ContactWebsite site) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, site.contactid)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Website.URL, site.value)
				.withValue(ContactsContract.CommonDataKinds.Website.TYPE, site.type)
				.withValue(ContactsContract.CommonDataKinds.Website.LABEL, site.label)
				.build();
	}

	/**
	 * Runs all operations against the contacts authority in the order given; the provider's back
	 * references and the indexes used in addContactOperations depend on that order.
	 */
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> insertOperations) throws RemoteException, OperationApplicationException {
		return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, insertOperations);
	}

	/**
	 * Deletes the single Data row whose _ID is pid.
	 */
	public ContentProviderOperation deleteDataItem(long pid) {
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(pid)}).build();
	}

	/**
	 * Removes every Data row and then every RawContacts row, since neither delete has a selection.
	 * It returns true only if the summed counts are above zero, for example 10 data rows plus 3
	 * raw contacts gives 13 and true. Any exception is printed and gives false.
	 */
	public boolean deleteAllContacts() {
		boolean deleted = false;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// Data rows are deleted first so that no data rows are left pointing to removed raw
		// contacts within the same batch.
		operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).build());

		operationList.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).build());
		try {
			// Both deletes run in one batch, so a failure in either stops the batch and the catch
			// block returns false.
			ContentProviderResult[] results = applyBatch(operationList);
			int totalDeleted = 0;
			// Each delete result carries the number of rows removed in count, and the two counts
			// are added together.
			for (ContentProviderResult r : results) {
				totalDeleted += r.count.intValue();
			}
			if (totalDeleted > 0) {
				deleted = true;
			}
		} catch (Exception e) {
			// The failure is only printed, so callers learn of it only through the false return.
			e.printStackTrace();
		}
		return deleted;
	}

	/**
	 * Deletes the single Data row whose _ID is id.
	 */
	public ContentProviderOperation deleteDataEntry(long id) {
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(id)}).build();
	}

	/**
	 * contactId is used as a raw contact id: it selects the Data rows by RAW_CONTACT_ID and then
	 * the RawContacts row by _id. Returns true if either delete removed at least one row; an
	 * exception is printed and gives false.
	 */
	public boolean deleteContactById(long contactId) {
		boolean deleted = false;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// The raw contact's data rows are removed first, in the same order as deleteAllContacts.
		operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}).build());

		// Data._ID is the plain _id column, which here selects the raw contact row itself.
		operationList.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(contactId)}).build());
		try {
			ContentProviderResult[] results = applyBatch(operationList);
			int totalDeleted = 0;
			for (ContentProviderResult r : results) {
				totalDeleted += r.count.intValue();
			}
			if (totalDeleted > 0) {
				deleted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleted;
	}

	/**
	 * Deletes the single Data row whose _ID is pid.
	 */
	public ContentProviderOperation removeDataItem(long pid) {
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(pid)}).build();
	}

	/**
	 * Deletes every group whose title matches exactly, so two groups with the same title are both
	 * removed. Returns true when at least one row was deleted and false when none match or an
	 * exception is caught.
	 */
	public boolean deleteGroupByTitle(String title) {
		boolean deleted = false;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// The title is passed as a selection argument rather than put into the SQL text, so quotes
		// in a title match literally.
		operationList.add(ContentProviderOperation.newDelete(ContactsContract.Groups.CONTENT_URI)
				.withSelection(ContactsContract.Groups.TITLE + "=?", new String[]{title}).build());

		try {
			ContentProviderResult[] results = applyBatch(operationList);
			int totalDeleted = 0;
			for (ContentProviderResult r : results) {
				totalDeleted += r.count.intValue();
			}
			if (totalDeleted > 0) {
				deleted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleted;
	}

	/**
	 * Deletes the single Data row whose _ID is id.
	 */
	public ContentProviderOperation removeDataEntry(long id) {
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(id)}).build();
	}

	/**
	 * Deletes the single Data row whose _ID is id.
	 */
	public ContentProviderOperation removeDataRow(long id) {
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(id)}).build();
	}

	/**
	 * Deletes the single Data row whose _ID is recId.
	 */
	public ContentProviderOperation removeDataRecord(long recId) {
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(recId)}).build();
	}

	/**
	 * Deletes the Data row whose _ID is bd.id; works for any ContactOtherData kind such as a note,
	 * birthday, nickname or photo.
	 */
	public ContentProviderOperation deleteOtherDataById(ContactOtherData bd) {
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(bd.id)}).build();
	}

	/**
	 * Deletes the Data row whose _ID is org.id; the MIME type is not checked, so the id alone
	 * picks the row.
	 */
	public ContentProviderOperation deleteOrganizationById(ContactOrganization org) {
		return ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(ContactsContract.Data._ID + "=?", new String[]{String.valueOf(org.id)}).build();
	}

}
