/*
 * Lets the user search for a contact to mention and hands the chosen one back to the calling
 * activity. Typing three or more characters starts a background lookup for the selected
 * organization's tenant and cancels the previous one. When the lookup finishes, its list replaces
 * listContent and setUpView rebuilds the adapter over it. Each row is tagged with its contact key,
 * so a click finds the matching contact in listContent, hides the keyboard and finishes the
 * activity with the display name and mention markup as result extras. A failed or malformed
 * response leaves an empty list.
 */
package net.rd.android.membercentric.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.model.MentionContact;
import net.rd.android.membercentric.model.Organization;

@SuppressWarnings("unchecked")
public class MentionLookupFragment extends BaseFragment {
    private static final String TAG = "MentionLookupFragment";
    private ListView listView = null;
    private EditText searchTextBox = null;
    private ListAdapter adapter = null;
    /**
     * Each search swaps in a whole new list rather than changing this one, so the adapter must be
     * rebuilt through setUpView after every assignment. Otherwise the rows shown and the list
     * searched on click drift apart.
     */
    private ArrayList<MentionContact> listContent = null;
    /**
     * Only the newest search is tracked; performSearch cancels it before starting the next.
     */
    private PerformSearchTask performSearchTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Starts empty so the adapter and the click handler have a non-null list before any search
        // returns.
        listContent = new ArrayList<>();

        View view = inflater.inflate(R.layout.mention_lookup_fragment, container, false);
        searchTextBox = (EditText)view.findViewById(R.id.searchText);
        searchTextBox.addTextChangedListener(searchTextWatcher);
        listView = (ListView)view.findViewById(R.id.mentionSearchResultsListView);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (getActivity() == null) { return; }
                // getView sets each row's tag to its contact key, so this is the clicked contact's
                // key; an empty key makes the click do nothing.
                String targetContactKey = view.getTag().toString();
                if (targetContactKey.length() > 0) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = listView.getWindowToken();
                    imm.hideSoftInputFromWindow(windowToken, 0);

                    MentionContact mentionContact = null;
                    // Linear scan by key; if keys repeat, the first match wins.
                    for (int i = 0; i < listContent.size(); i++) {
                        MentionContact contact = listContent.get(i);
                        if (contact.getContactKey().equals(targetContactKey)) {
                            mentionContact = contact;
                            break;
                        }
                    }

                    if (mentionContact != null) {
                        finalizeSelection(mentionContact);
                    }
                }

            }
        });

        return view;
    }

    @Override
    public void setUpView() {
        adapter = new MentionContactsAdapter(getActivity(), R.layout.mention_list_item, listContent);
        listView.setAdapter(adapter);
    }

    private void performSearch(String searchText, boolean asModal) {
        if (getActivity() == null) {
            return;
        }

        // Cancelling the earlier task keeps a slower, older response from running onPostExecute
        // and overwriting the newer results.
        cancelTasks();

        Organization org = getApplicationManager().getSelectedOrg();

        performSearchTask = new PerformSearchTask(getActivity(), asModal);
        // Args is an inner class of PerformSearchTask, so it has to be created through the task
        // instance.
        PerformSearchTask.Args taskArgs = performSearchTask.new Args(org.getTenantCode(), searchText);

        // The thread pool executor lets this lookup run alongside other AsyncTasks instead of
        // queuing behind them on the serial default.
        performSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskArgs);
    }

    private void finalizeSelection(MentionContact contact) {
        Intent data = new Intent();
        data.putExtra("ContactName", contact.getDisplayName());
        data.putExtra("MentionMarkup", contact.getMentionMarkup());
        // The caller receives RESULT_OK with the two extras; finishing closes the lookup screen.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Searching starts at three characters: "Jo" does nothing and "Joh" searches. Every
            // later edit of three or more characters searches again, and deleting back below three
            // keeps the last results on screen.
            if (s.length() >= 3) {
                performSearch(s.toString(), true);
            }
        }
    };

    private class MentionContactsAdapter extends ArrayAdapter<MentionContact> {

        private int resource;

        public MentionContactsAdapter(Context context, int resource, ArrayList<MentionContact> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MentionContact mentionContact = getItem(position);
            LinearLayout itemLayout = null;
            // A new row is a LinearLayout with the item layout inflated into it (attachToRoot
            // true), so the row returned is that wrapper. A recycled convertView is such a
            // wrapper, which keeps the cast below valid.
            if (convertView == null) {
                itemLayout = new LinearLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater inflationService = (LayoutInflater) getContext().getSystemService(inflater);
                inflationService.inflate(resource, itemLayout, true);
            }
            else {
                itemLayout = (LinearLayout)convertView;
            }

            TextView contactNameTxt = (TextView)itemLayout.findViewById(R.id.mentionListItemContactName);
            TextView emailTxt = (TextView)itemLayout.findViewById(R.id.mentionListItemEmailAddress);
            ImageView contactPhotoImg = (ImageView)itemLayout.findViewById(R.id.mentionListItemPhoto);

            // The click handler reads this tag to find the contact.
            itemLayout.setTag(mentionContact.getContactKey());
            contactNameTxt.setText(mentionContact.getDisplayName());
            emailTxt.setText(mentionContact.getEmailAddress());

            // Load the contact photo from its url
            String photoUrl = mentionContact.getPhotoUrl();

            // The literal text "null" is treated like a missing URL.
            if (photoUrl != null && photoUrl.length() > 0 && !photoUrl.equals("null")) {
                Picasso.with(getActivity())
                        .load(photoUrl)
                        .placeholder(R.drawable.nophoto)
                        .into(contactPhotoImg);

            } else { // if there was no url, then use the placeholder image
                // This must be set explicitly, and a pending load cancelled, because a recycled row
                // may still show or still be loading the previous contact's photo.
                Picasso.with(getActivity()).cancelRequest(contactPhotoImg);
                contactPhotoImg.setImageResource(R.drawable.nophoto);
            }

            return itemLayout;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="PerformSearchTask class">
    private class PerformSearchTask extends AsyncTask<PerformSearchTask.Args, Void, NetworkResponse> {

        private Context context = null;
        private boolean asModal = false;

        public PerformSearchTask(Context context, boolean asModal) {
            super();

            this.context = context;
            this.asModal = asModal;
        }

        @Override
        protected NetworkResponse doInBackground(Args... params) {
            // Only the first Args is used; performSearch always passes exactly one.
            Args args = params[0];

            return NetworkManager.getInstance().lookupMention(context, args.tenantCode, args.searchText);
        }

        @Override
        protected void onPostExecute(NetworkResponse networkResponse) {
            super.onPostExecute(networkResponse);

            // The fragment may have been detached while the lookup ran, and setUpView needs the
            // activity.
            if (getActivity() == null) {
                return;
            }

            if (networkResponse.success) {
                try {
                    // The cast checks only that data is an ArrayList; anything else throws, and
                    // the catch shows an empty list.
                    listContent = (ArrayList<MentionContact>)networkResponse.data;
                    setUpView();
                }
                catch (Exception ex) {
                    Log.e(TAG, "Response was successful, but caught an exception casting it or preparing the view: " + ex.getMessage());
                    listContent = new ArrayList<>();
                    setUpView();
                }
            } else {
                Log.e(TAG, "PerformSearchTask failed: " + networkResponse.message);
                listContent = new ArrayList<>();
                setUpView();
            }
        }

        public class Args {
            public String tenantCode;
            public String searchText;
            public Args (String tenantCode, String searchText) {
                this.tenantCode = tenantCode;
                this.searchText = searchText;
            }
        }
    }
    // </editor-fold>

    protected void cancelTasks() {
        if (performSearchTask != null) {
            // cancel(true) may interrupt the background thread, and Android then skips
            // onPostExecute for this task; clearing the field makes the next call start fresh.
            performSearchTask.cancel(true);
            performSearchTask = null;
        }
    }
}
