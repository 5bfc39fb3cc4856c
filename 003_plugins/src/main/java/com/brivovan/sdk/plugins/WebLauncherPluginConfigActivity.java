/*
 * Edits the URL and "open directly" flag of a web-launch trigger and suggests URLs from the
 * browser's bookmarks. Stored JSON reaches mTriggerData through setTriggerConfigData, and onResume
 * copies it into the text field and checkbox, or creates an empty object if none was set. onResume
 * also starts a background bookmark read that attaches a filtering adapter to the text field. The
 * save button checks the guessed URL, writes it and the checkbox state into mTriggerData and
 * finishes with OK. getTriggerConfigData serialises the object back to JSON, so the views show
 * stored values only if setTriggerConfigData ran before onResume.
 */
package com.brivovan.sdk.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brivovan.sdk.plugin.BasePluginConfigActivity;
import com.brivovan.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WebLauncherPluginConfigActivity extends BasePluginConfigActivity{
    private static final Logger LOG = new Logger(WebLauncherPluginConfigActivity.class);

    /**
     * Created in onResume when nothing was set, so the save click and getTriggerConfigData both
     * depend on onResume having run first.
     */
    private WebTriggerData mTriggerData; //the data to store for future use
    private AutoCompleteTextView urlTextView;
    private CheckBox mCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_launcher);
        urlTextView = (AutoCompleteTextView) findViewById(R.id.launcherUrl);
        mCheckbox = (CheckBox) findViewById(R.id.checkbox);        
        Button btnSaveURL = (Button) findViewById(R.id.btnSaveURL);
        btnSaveURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // guessUrl prefixes a scheme when none is typed, so text such as "example.com"
                // passes the http check below.
                String guessedURL = URLUtil.guessUrl(urlTextView.getText().toString());
                // Only http and https pass. Any other scheme, or text that cannot be made into a
                // URL, shows the error dialog and keeps the activity open with mTriggerData
                // unchanged.
                if( !URLUtil.isHttpsUrl(guessedURL) && !URLUtil.isHttpUrl(guessedURL)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(WebLauncherPluginConfigActivity.this);
                    builder.setMessage(R.string.urlError);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                       }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                // The URL is written only here, after validation. The checkbox state is also
                // copied in getTriggerConfigData.
                mTriggerData.url = guessedURL;
                mTriggerData.checked = mCheckbox.isChecked();
                setResultAndFinish(RESULT_OK);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // An AsyncTask can be executed only once, so each resume builds a new task, re-reads the
        // bookmarks and replaces the adapter.
        FetchBookmarksTask task = new FetchBookmarksTask();
        task.execute();
        // This is non-null after setTriggerConfigData parsed data, or on any resume after the
        // first, when the object created earlier is reused to refill the views.
        if(mTriggerData != null){
           urlTextView.setText(mTriggerData.url);
           mCheckbox.setChecked(mTriggerData.checked);
        }
        else{
           mCheckbox.setChecked(false);         
           mTriggerData = new WebTriggerData();
        }
    }

    @Override
    public String getTriggerConfigData() {
        // The checkbox is copied here as well, so reading the config without pressing save still
        // reflects the box, while the URL keeps its last saved value.
        mTriggerData.checked = mCheckbox.isChecked();
        try {
            return (mTriggerData == null) ? null : new Gson().toJson(mTriggerData, WebTriggerData.class);
        } catch (JsonParseException e) {
            LOG.e("json conversion error", e);
        }
        return null;
    }

    @Override
    public void setTriggerConfigData(String data) {
        try {
            // Null data leaves mTriggerData as it was. A parse error is logged and also leaves it
            // unchanged.
            if (data != null)
                mTriggerData = new Gson().fromJson(data, WebTriggerData.class);
        } catch (JsonParseException e) {
            LOG.e("json parsing error", e);
        }
    }
    
    /**
     * Reads the title and URL of each bookmark row from the browser provider into a list of this
     * task's own. onPostExecute runs on the UI thread, where the adapter is attached.
     */
    private class FetchBookmarksTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the worker thread in doInBackground and handed to the adapter in onPostExecute
         * on the UI thread. AsyncTask makes the writes visible there.
         */
        private List<Bookmark> mBookmarks = new ArrayList<Bookmark>();
        
        String[] projection = new String[] { Browser.BookmarkColumns._ID,
              Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL };

        @Override
        protected Void doInBackground(Void... params) {
            // Passing the BOOKMARK column as the selection keeps rows whose bookmark flag is
            // nonzero, leaving out plain history entries of the same provider.
            Cursor c = getContentResolver().query(Browser.BOOKMARKS_URI, projection,
                   Browser.BookmarkColumns.BOOKMARK, null, null);
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex(Browser.BookmarkColumns.TITLE));
                String url = c.getString(c.getColumnIndex(Browser.BookmarkColumns.URL));
                // Bookmark takes the URL first and the title second.
                mBookmarks.add(new Bookmark(url, name));
            }
            c.close();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            urlTextView.setAdapter(new BookmarksAdapter(WebLauncherPluginConfigActivity.this,
                    android.R.layout.simple_dropdown_item_1line, mBookmarks));
            // Suggestions appear once three characters are typed.
            urlTextView.setThreshold(3);
        }
    }

    private class Bookmark {
       public String url;
       public String name;
       
       public Bookmark(String url, String name) {
           this.url = url;
           this.name = name;
       }
   }
    
   /**
    * Keeps the full bookmark list and the currently matching subset. Count, items and rows come
    * from mDataShown rather than from the list given to super.
    */
   private class BookmarksAdapter extends ArrayAdapter<Bookmark> implements Filterable {
       private ArrayList<Bookmark> mAllData;
       private ArrayList<Bookmark> mDataShown;
       private Context mCtx;
       
       @SuppressWarnings("unchecked")
       public BookmarksAdapter(Context context, int resource, List<Bookmark> objects) {
           super(context, resource, objects);
           mCtx = context;
           // The cast relies on the caller passing an ArrayList, as FetchBookmarksTask does. The
           // clone is shallow, so both lists share the same Bookmark objects.
           mAllData = (ArrayList<Bookmark>) objects;
           mDataShown = (ArrayList<Bookmark>) mAllData.clone();
       }

       @Override
       public int getCount() {
           return mDataShown.size();
       }

       @Override
       public Bookmark getItem(int index) {
           return mDataShown.get(index);
       }

       @Override
       public Filter getFilter() {
           Filter bookmarkFilter = new Filter() {
               @Override
               public String convertResultToString(Object resultValue) {
                   // Choosing a suggestion fills the field with the bookmark's URL, not its title.
                   return ((Bookmark) resultValue).url;
               }
               
               @SuppressWarnings("unchecked")
               @Override
               protected FilterResults performFiltering(CharSequence constraint) {
                   // performFiltering runs on a worker thread. It builds a new list from a clone
                   // of mAllData instead of changing mDataShown, which the UI thread may be
                   // reading. A null constraint gives empty results with count 0.
                   if (constraint != null) {
                       ArrayList<Bookmark> tmpAllData = (ArrayList<Bookmark>) mAllData.clone();
                       ArrayList<Bookmark> tmpDataShown = (ArrayList<Bookmark>) mDataShown.clone();
                       tmpDataShown.clear();
                       // Matching is a case-insensitive substring test on title or URL. For
                       // example, "news" matches a title of "Daily News" or a URL containing
                       // "/news/". Locale.US keeps lowercasing the same whatever the device
                       // language.
                       for(int i = 0; i < tmpAllData.size(); i++) {
                           // match on either the bookmark title or its URL
                           if( (tmpAllData.get(i).name != null
                                && tmpAllData.get(i).name.toLowerCase(Locale.US).contains(constraint.toString().toLowerCase(Locale.US)))
                                || (tmpAllData.get(i).url != null
                                    && tmpAllData.get(i).url.toLowerCase(Locale.US).contains(constraint.toString().toLowerCase(Locale.US))) ) {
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

               @SuppressWarnings("unchecked")
               @Override
               protected void publishResults(CharSequence constraint, FilterResults results) {
                   if (results != null && results.count > 0) {
                       // Runs on the UI thread. The filtered list becomes the shown list and the
                       // dropdown is redrawn.
                       mDataShown = (ArrayList<Bookmark>) results.values;
                       notifyDataSetChanged();
                   }
               }               
           };
           
           
          return bookmarkFilter;
       }
       
       public View getView(int position, View convertView, ViewGroup parent) {
           LayoutInflater inflater = LayoutInflater.from(mCtx);
           // A fresh row is inflated on every call, and convertView is not reused.
           convertView = inflater.inflate(R.layout.auto_complete_item, parent, false);
           if(position < mDataShown.size()){
               // The view with id contact_phone shows the URL and contact_name shows the title.
               TextView url = (TextView) convertView.findViewById(R.id.contact_phone);
               TextView name = (TextView ) convertView.findViewById(R.id.contact_name);
               url.setText(mDataShown.get(position).url);
               name.setText(mDataShown.get(position).name);
           }
           
           return convertView;
       }
      
   }
}
