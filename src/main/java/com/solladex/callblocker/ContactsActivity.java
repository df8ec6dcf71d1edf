/*
 * Lets the user tick contacts that have a phone number and hands the ticked list back to the
 * launching activity as its result. onCreate places a ContactsFragment over the whole content
 * area, and the fragment's ContactsLoadTask reads contacts on a background thread and then fills
 * the list with a ContactAdapter. The ticked list lives in the static ContactItem.checkedItems:
 * onResume replaces it with the list from the launching intent, and returnSelectedContacts puts it
 * back under the same extra key. Loaded contacts are cached in a static field, so once a load has
 * been delivered, later fragments reuse it instead of querying again.
 */
package com.solladex.callblocker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.solladex.callblocker.model.CallItem;

import java.util.ArrayList;

public class ContactsActivity extends AppCompatActivity {

	/**
	 * Stays null until deliverContacts runs and is never cleared after that, so contacts added
	 * later do not appear while the process lives.
	 */
	private static ArrayList<ContactItem> contacts;

	/**
	 * The list that the rows' check boxes fill; RecentCallsActivity's rows keep their own.
	 */
	ArrayList<CallItem> getCheckedItems() {
		return ContactItem.checkedItems;
	}

	void setCheckedItems(ArrayList<CallItem> items) {
		ContactItem.checkedItems = items;
	}

	Fragment createListFragment() {
		return new ContactsFragment();
	}
	
	/**
	 * Only sets the result and does not finish; the back and up handlers call it first and then
	 * finish, so the result is in place before the activity closes.
	 */
	private void returnSelectedContacts(){
		Intent intent = new Intent();
        Bundle b= new Bundle();
        b.putParcelableArrayList("com.solladex.callblocker.selectedcontacts", getCheckedItems());
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
    public void onBackPressed() {
    	// Must run before super.onBackPressed(), because the superclass finishes the activity and
    	// the result has to be set by then.
    	returnSelectedContacts();
        super.onBackPressed();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		// The theme must supply an action bar; when assertions are disabled, a missing one fails
		// at the next line with a NullPointerException.
		assert actionBar != null;
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Colours the whole current title white; for a title of 8 characters the span covers 0 to
		// 8.
		Spannable title = new SpannableString(actionBar.getTitle());
		title.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		actionBar.setTitle(title);
		
		// No layout is set; the fragment fills android.R.id.content, and each onCreate commits a
		// fresh fragment that replaces any restored one.
		getSupportFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content, createListFragment(),"contacts_fragment")
        .commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home id is the back arrow enabled in onCreate, so up returns the same result as
		// back.
		if (item.getItemId() == android.R.id.home) {
			returnSelectedContacts();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Each resume replaces the checked list with the list passed in the launching
		// intent, so that intent must carry extras or getExtras() returns null here.
		setCheckedItems(getIntent().getExtras().
				getParcelableArrayList("com.solladex.callblocker.selectedcontacts"));
	}
	
	public static class ContactsFragment extends ListFragment {
	    
	    /**
	     * HAS_PHONE_NUMBER is read as a string and parsed to an int in loadContacts.
	     */
	    private static final String[] PROJECTION = {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
	    private Activity activity;

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	    	super.onActivityCreated(savedInstanceState);
	    	// Kept so deliverContacts still has a context when the task finishes.
	    	activity = getActivity();
	    	
	    	// Contacts are loaded once and cached for later fragment instances
	    	if (contacts == null){
	    		new ContactsLoadTask().execute();
	    	}else{
	    		ContactAdapter adapter = new ContactAdapter(getActivity(), contacts);
	    		setListAdapter(adapter);
	    	}

	    	
	    }
	    
	    @Override
	    public void onResume(){
	    	super.onResume();
	    	activity = getActivity();
	    }
	    
	    /**
	     * loadContacts runs on the worker thread and deliverContacts on the UI thread, so the
	     * shared cache and the list adapter change only on the UI thread.
	     */
	    class ContactsLoadTask extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
			
			@Override
			protected ArrayList<ContactItem> doInBackground(Void... unused) {
				return loadContacts();
			}

			@Override
			protected void onPostExecute(ArrayList<ContactItem> result) {
				deliverContacts(result);
			}
	        
	        /**
	         * Runs on the background thread through doInBackground; rows come sorted by display
	         * name, ascending. The list is cached in contacts by deliverContacts, once it is whole.
	         */
	        protected ArrayList<ContactItem> loadContacts() {

	            ArrayList<ContactItem> loaded = new ArrayList<ContactItem>();
	            
	        	Context context = getActivity();
	        	// When context is null an empty list is still cached in contacts, so later
	        	// fragments show nothing rather than reloading.
	        	if (context != null){
	        		
	        		ContentResolver cr = context.getContentResolver();
	        		Cursor people = cr.query(ContactsContract.Contacts.CONTENT_URI,PROJECTION,null,null,ContactsContract.Contacts.DISPLAY_NAME + " ASC ");
	        		
	        		// An empty or null cursor skips the loop, leaving loaded empty.
	        		if (people!= null && people.getCount()>0){
	            		while (people.moveToNext()) {
	            		    String id = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
	            		    String name = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	            		    String phone = "";
	            		    // A value of "1" parses to 1 and triggers the phone lookup; "0" drops
	            		    // the contact from the list.
	            		    int hasNumber = Integer.parseInt(people.getString(people.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
	            		    // Only contacts with a phone number are listed; the first number is used
	            		    if (hasNumber > 0) {
	            		        // Runs one extra query for each contact that has a number, with
	            		        // the id bound as a selection argument; a null projection returns
	            		        // every column.
	            		        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
	            		        if (phones != null){
	    	        		        
	    	        		        // When no phone row matches, phone stays the empty string.
	    	        		        if (phones.moveToFirst()){
	    	        		        	phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	    	        		        }
	    	        		        
	    	        		        if (phones != null && !phones.isClosed())
	    	        		        	phones.close();
	            		        }
            		            // Still runs when the phone cursor is null, so the contact is
            		            // added with an empty number.
            		            ContactItem contact = new ContactItem(id, name,phone);
	        	        		loaded.add(contact);
	            		    }
	            		}
	        		}
	        		
	        		if (people != null && !people.isClosed())
	        			people.close();
	        	}
	            return loaded;
	         }
	        
	        protected void deliverContacts(ArrayList<ContactItem> result) {
	               super.onPostExecute(result);
	               // Filling the cache here, on the UI thread, is what lets later
	               // onActivityCreated calls skip the load.
	               contacts = result;
	               // Falls back to getActivity() when the activity field has not been set yet.
	               if (activity == null)
	            	   activity = getActivity();
	               ContactAdapter adapter = new ContactAdapter(activity, result);
	               setListAdapter(adapter);
	         }
	    }
	}

}
