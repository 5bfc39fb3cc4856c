/*
 * Lets the user choose a phone number and message for the SMS trigger and returns them as JSON.
 * Config passed to setTriggerConfigData before onResume prefills the form, and
 * getTriggerConfigData is read after the save button ends the activity. Every onResume starts a
 * background contact fetch whose list, once delivered on the UI thread, becomes the number field's
 * adapter, so suggestions appear only after the fetch ends. ContactsAdapter keeps the full list
 * and a filtered list; its filter matches name or number prefixes and writes the picked contact's
 * number into the field.
 */
package com.brivovan.sdk.plugins.sms;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brivovan.sdk.plugin.BasePluginConfigActivity;
import com.brivovan.sdk.plugins.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The config activity shown for SMS Plugin.
 */
public class SMSPluginConfigActivity extends BasePluginConfigActivity {

	/**
	 * The configuration being edited; null until setTriggerConfigData parses one or the user
	 * saves, and while null getTriggerConfigData returns null.
	 */
	private SMSPluginTriggerData mSMSTriggerData;

	/**
	 * One suggestion entry: a display name with one of its numbers, so a contact with two numbers
	 * gives two entries.
	 */
	private class Contact {

		public String phoneNumber;
		public String contactName;

		Contact(String contactName, String phoneNumber) {
			this.contactName = contactName;
			this.phoneNumber = phoneNumber;
		}
	};

	/**
	 * Kept as a field because FetchContactsTask.onPostExecute attaches the adapter to it after the
	 * fetch.
	 */
	private AutoCompleteTextView txtPhoneNo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_entry);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so returning to the screen reloads contacts and replaces the
		// adapter.
		FetchContactsTask task = new FetchContactsTask();
		task.execute();

		Button btnSaveSMS = (Button) findViewById(R.id.btnSaveSMS);
		txtPhoneNo = (AutoCompleteTextView) findViewById(R.id.txtPhoneNo);
		final EditText txtMessage = (EditText) findViewById(R.id.txtMessage);

		// Prefills the form only when config arrived through setTriggerConfigData.
		if (mSMSTriggerData != null) {
			txtPhoneNo.setText(mSMSTriggerData.getReceivingNumber());

			txtMessage.setText(mSMSTriggerData.getMessage());
		}

		btnSaveSMS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String phoneNo = txtPhoneNo.getText().toString();
				String message = txtMessage.getText().toString();

				// Both fields must be non-empty; for example a number with an empty message
				// cancels and leaves any earlier config as it was.
				if ((phoneNo.length() > 0) && (message.length() > 0)) {

					// The object is created only on the first save; a loaded one is updated in
					// place, and getTriggerConfigData serializes it.
					if (mSMSTriggerData == null) {
						mSMSTriggerData = new SMSPluginTriggerData();
					}
					mSMSTriggerData.setReceivingNumber(phoneNo);
					mSMSTriggerData.setMessage(message);

					finish(BasePluginConfigActivity.RESULT_OK);

				} else {
					finish(BasePluginConfigActivity.RESULT_CANCELED);
				}
			}
		});
	}

	public void finish(int resultCode) {
		super.setResultAndFinish(resultCode);
	}

	@Override
	public String getTriggerConfigData() {
		return mSMSTriggerData == null ? null : mSMSTriggerData.toJson();
	}

	@Override
	public void setTriggerConfigData(String data) {
		// A null string gives null, which drops any config held before.
		mSMSTriggerData = SMSPluginTriggerData.fromJson(data);
	}

	/**
	 * Each fetch fills a list of its own, so a later fetch neither repeats nor changes the list an
	 * earlier adapter filters.
	 */
	private class FetchContactsTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<Contact> contacts = new ArrayList<Contact>();

		@Override
		protected Void doInBackground(Void... params) {
			// Queries every contact with all columns; this runs off the UI thread, with one more
			// query per contact that has a phone.
			Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					null, null, null, null);
			while (c.moveToNext()) {

				String ContactID = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
				String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				String hasPhone = c.getString(c
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				// HAS_PHONE_NUMBER is read as a string and parsed; only contacts with a value
				// above zero get a phone query.
				if (Integer.parseInt(hasPhone) > 0) {
					// You know it has a number so now query it like this
					Cursor phones = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = '"
											+ ContactID + "'", null, null);
					// Each number of a contact adds its own Contact with the same name.
					while (phones.moveToNext()) {

						String number = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						Contact contact = new Contact(name, number);
						contacts.add(contact);
					}
					phones.close();
				}
			}
			c.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread, so the view can be changed here; the adapter gets this task's
			// own list.
			txtPhoneNo.setAdapter(new ContactsAdapter(SMSPluginConfigActivity.this,
					android.R.layout.simple_dropdown_item_1line, contacts));

			// Suggestions start after one typed character.
			txtPhoneNo.setThreshold(1);
		}
	}

	/**
	 * getCount and getItem read mDataShown, not the ArrayAdapter's own storage, which stays empty
	 * since the super constructor gets no list.
	 */
	private class ContactsAdapter extends ArrayAdapter<Contact> implements Filterable {

		private Context mCtx;
		private ArrayList<Contact> mDataShown;
		private ArrayList<Contact> mAllData;

		@SuppressWarnings("unchecked")
		public ContactsAdapter(Context context, int resource, List<Contact> data) {
			super(context, resource);
			mCtx = context;
			// The cast requires an ArrayList; mAllData is the source every filter pass starts
			// from, and mDataShown begins as a shallow copy of it.
			mAllData = (ArrayList<Contact>) data;
			mDataShown = (ArrayList<Contact>) mAllData.clone();
		}

		@Override
		public int getCount() {
			return mDataShown.size();
		}

		@Override
		public Contact getItem(int index) {
			return mDataShown.get(index);
		}

		public Filter getFilter() {
			Filter nameFilter = new Filter() {
				@Override
				public String convertResultToString(Object resultValue) {
					// Picking a suggestion puts its phone number, not the name, into the text
					// field.
					return ((Contact) resultValue).phoneNumber;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected FilterResults performFiltering(CharSequence constraint) {
					// Case is folded with Locale.US and a contact is kept when its name or number
					// starts with the typed text; for example "an" matches name "Anna", and "12"
					// matches number "1234".
					if (constraint != null) {
						ArrayList<Contact> tmpAllData = (ArrayList<Contact>) mAllData.clone();
						// Cloned and then cleared, so the result is a new list and mDataShown
						// itself is not changed on the filtering thread.
						ArrayList<Contact> tmpDataShown = (ArrayList<Contact>) mDataShown.clone();
						tmpDataShown.clear();

						for (int i = 0; i < tmpAllData.size(); i++) {
							if ((tmpAllData.get(i).contactName != null && tmpAllData
									.get(i)
									.contactName
									.toLowerCase(Locale.US)
									.startsWith(constraint.toString().toLowerCase(Locale.US)))
									|| tmpAllData
											.get(i)
											.phoneNumber
											.toLowerCase(Locale.US)
											.startsWith(
													constraint.toString().toLowerCase(Locale.US))) {

								tmpDataShown.add(tmpAllData.get(i));
							}
						}

						FilterResults filterResults = new FilterResults();
						filterResults.values = tmpDataShown;
						filterResults.count = tmpDataShown.size();
						return filterResults;
					} else {
						return new FilterResults();
					}

				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Only a non-empty result replaces mDataShown; a null constraint or no match
					// leaves the current list in place.
					if (results != null && results.count > 0) {
						mDataShown = (ArrayList<Contact>) results.values;
						notifyDataSetChanged();
					}
				}
			};
			return nameFilter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(mCtx);
			// Each row shows the contact's name and number; a position past mDataShown returns the
			// inflated row unfilled.
			convertView = inflater.inflate(R.layout.auto_complete_item, parent, false);

			if (position < mDataShown.size()) {
				TextView phone = (TextView) convertView.findViewById(R.id.contact_phone);
				TextView name = (TextView) convertView.findViewById(R.id.contact_name);
				name.setText(mDataShown.get(position).contactName);
				phone.setText(mDataShown.get(position).phoneNumber);
			}
			return convertView;
		}
	}
}
