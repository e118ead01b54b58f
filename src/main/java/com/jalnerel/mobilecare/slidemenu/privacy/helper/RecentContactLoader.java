/*
 * Builds pick lists of people for the privacy screens from three sources: call log, contacts and
 * SMS. getRecentCalls and getRecentMessages collapse their log to one ContactItem per number and
 * sort it newest first. getContacts emits one item for each phone number of every contact that has
 * one, sorted by name. Each method reads its source again on every call and returns an empty list,
 * never null, when the source is empty or missing.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.jalnerel.mobilecare.framework.model.ShortMessageInfo;
import com.jalnerel.mobilecare.framework.util.ContactReader;
import com.jalnerel.mobilecare.framework.util.SmsStore;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.Contact;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactOtherData;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactPhone;
import com.jalnerel.mobilecare.slidemenu.pl.model.ContactRaw;

import calllog.CallLogDao;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecentContactLoader extends PrivacyHelperBase {

	/**
	 * One row of a pick list, filled according to its source: calls set callType and date,
	 * messages also set body, and contacts set photo but no date.
	 */
	public static class ContactItem {
		public static final int TYPE_CALL = 1; // 最近通话记录
		public static final int TYPE_CONTACT = 2; // 联系人
		public static final int TYPE_MESSAGE = 3; // 最近短信

		public static final int MODE_SINGLE = 1; // 单选联系人
		public static final int MODE_MULTIPLE = 2; // 多选联系人

		public String displayName;
		public String number;
		public Drawable photo;
		public long date;
		public int callType;

		public String body;
	}

	private class ContactNameComparator implements Comparator<ContactItem> {
		@Override
		public int compare(ContactItem lhs, ContactItem rhs) {
			// Orders names by Chinese locale collation; a new Collator is obtained for every
			// single comparison.
			Collator collator = Collator.getInstance(Locale.CHINESE);
			return collator.compare(lhs.displayName, rhs.displayName);
		}
	}

	private class RecentDateComparator implements Comparator<ContactItem> {
		@Override
		public int compare(ContactItem lhs, ContactItem rhs) {
			if (lhs.date > rhs.date) {
				return -1;
			} else if (lhs.date < rhs.date) {
				return 1;
			}
			return 0;
		}
	}

	private ContactReader provider;

	public RecentContactLoader(Context context) {
		super(context);
		provider = new ContactReader();
	}

	public List<CallLogInfo> readCallLogs() {
		CallLogDao reader = new CallLogDao();
		return reader.getAllCallLogs();
	}

	public List<ShortMessageInfo> readSms() {
		SmsStore reader = new SmsStore();
		return reader.getAllMessages();
	}

	/**
	 * Contact photos are stored as Base64 text. This returns null for a missing value, empty
	 * bytes, undecodable image data or any exception while decoding.
	 */
	private Drawable decodePhoto(ContactOtherData photo) {
		if (photo == null || photo.value == null) {
			return null;
		}

		try {
			byte[] raw = Base64.decode(photo.value, Base64.DEFAULT);
			if (raw != null && raw.length > 0) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0,
						raw.length);
				if (bitmap != null) {
					return new BitmapDrawable(bitmap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<ContactItem> getRecentCalls() {
		List<ContactItem> result = new ArrayList<RecentContactLoader.ContactItem>();
		List<CallLogInfo> callLogs = readCallLogs();
		if (callLogs == null || callLogs.isEmpty()) {
			return result;
		}

		HashMap<String, ContactItem> temp = new HashMap<String, RecentContactLoader.ContactItem>();
		for (CallLogInfo log : callLogs) {
			if (log == null || TextUtils.isEmpty(log.mCallNumber)) {
				continue;
			}
			// Only the first log entry seen for a number is kept and later ones are ignored, so
			// date and type come from whichever entry the reader lists first.
			if (!temp.containsKey(log.mCallNumber)) {
				ContactItem item = new ContactItem();
				item.number = log.mCallNumber;
				// The name is taken from the log entry, then from lookupContactName, and falls
				// back to the bare number.
				if (TextUtils.isEmpty(log.mCallName)) {
					item.displayName = lookupContactName(item.number);
					if (TextUtils.isEmpty(item.displayName)) {
						item.displayName = item.number;
					}
				} else {
					item.displayName = log.mCallName;
				}
				item.callType = log.mCallType;
				item.date = log.mCallDate;
				temp.put(item.number, item);
			}
		}

		if (temp.isEmpty()) {
			return result;
		}
		result.addAll(temp.values());
		// HashMap iteration order is arbitrary, so this sort alone sets the final order.
		Collections.sort(result, new RecentDateComparator());
		return result;
	}

	public List<ContactItem> getContacts() {
		List<ContactItem> result = new ArrayList<RecentContactLoader.ContactItem>();
		List<ContactRaw> contacts = provider.getRawContacts();
		if (contacts == null || contacts.isEmpty()) {
			return result;
		}

		for (ContactRaw contactRaw : contacts) {
			if (contactRaw == null) {
				continue;
			}
			Contact contact = provider.getContact(contactRaw.contactid, true);
			// Contacts without any phone number are skipped, since they give nothing to pick.
			if (contact == null
					|| contact.phone == null || contact.phone.isEmpty()) {
				continue;
			}

			// Name parts are joined with no separator, so first "Li" and last "Ming" give
			// "LiMing"; an all-empty name makes each item fall back to its phone number.
			StringBuilder nameBuilder = new StringBuilder();
			if (contact.name != null) {
				if (!TextUtils.isEmpty(contact.name.firstname)) {
					nameBuilder.append(contact.name.firstname);
				}
				if (!TextUtils.isEmpty(contact.name.middlename)) {
					nameBuilder.append(contact.name.middlename);
				}
				if (!TextUtils.isEmpty(contact.name.lastname)) {
					nameBuilder.append(contact.name.lastname);
				}
			}

			String displayName = nameBuilder.toString().trim();
			if (TextUtils.isEmpty(displayName)) {
				displayName = null;
			}
			for (ContactPhone phone : contact.phone) {
				if (!TextUtils.isEmpty(phone.value)) {
					// Spaces are stripped from the contact's own phone object, then hyphens from
					// the item's copy only. For example, "138-0000 1111" gives number
					// "13800001111", while the fallback display name keeps "138-00001111".
					phone.value = phone.value.replaceAll(" ", "");
					ContactItem item = new ContactItem();
					item.number = phone.value;
					if(item.number!=null){
						if(item.number.contains(" "))item.number = item.number.replaceAll(" ", "");
						if(item.number.contains("-"))item.number = item.number.replaceAll("-", "");
					}
					item.displayName = displayName != null ? displayName
							: phone.value;
					// The photo is decoded again for every phone of the same contact, so each item
					// gets its own Drawable.
					item.photo = decodePhoto(contact.photo);
					result.add(item);
				}
			}
		}

		if (!result.isEmpty()) {
			Collections.sort(result, new ContactNameComparator());
		}

		return result;
	}

	public List<ContactItem> getRecentMessages() {
		List<ContactItem> result = new ArrayList<RecentContactLoader.ContactItem>();
		List<ShortMessageInfo> sms = readSms();
		if (sms == null || sms.isEmpty()) {
			return result;
		}

		HashMap<String, ContactItem> temp = new HashMap<String, RecentContactLoader.ContactItem>();
		for (ShortMessageInfo message : sms) {
			if (message == null || TextUtils.isEmpty(message.address)) {
				continue;
			}
			if (!temp.containsKey(message.address)) {
				ContactItem item = new ContactItem();
				item.number = message.address;
				// Uses the stored person value or the address; no contact lookup is done for
				// messages.
				if (TextUtils.isEmpty(message.person)) {
					item.displayName = item.number;
				} else {
					item.displayName = message.person;
				}
				// callType carries the message's type value here, not a call type.
				item.callType = message.type;
				item.date = message.date;
				// The body is that of the first message seen for the address.
				item.body = message.body;
				temp.put(item.number, item);
			}
		}

		if (temp.isEmpty()) {
			return result;
		}
		result.addAll(temp.values());
		Collections.sort(result, new RecentDateComparator());
		return result;
	}
}
