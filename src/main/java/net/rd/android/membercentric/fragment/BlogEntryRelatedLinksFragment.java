/*
 * Shows the related links of one blog entry in a list, opens a tapped link in a viewer, adds a
 * link typed into a dialog, and deletes links the user created. setUpView fetches the entry by
 * index from the application manager; it runs on every resume and after each local change. The
 * adapter wraps the entry's own related-links list, so adds and deletes edit that list in place
 * and then call notifyDataSetChanged. Two AsyncTasks call NetworkManager off the main thread and
 * patch the list in onPostExecute. updatePermissions decides whether the compose button is shown,
 * using the entry's comment setting, community membership, the user's member flag and the host
 * activity's contacts.
 */
package net.rd.android.membercentric.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryRelatedLinksActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.util.Tools;

/**
 * Create it through newInstance, because onCreate reads the idx and IsCommunityMember arguments
 * from the bundle that newInstance fills.
 */
public class BlogEntryRelatedLinksFragment extends BaseFragment {

    private static final String TAG = "BlogRelLinkFrag";

    //=================================
    // Internal CONSTANTS
    //=================================

    private static final String  EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Marker written onto links this fragment has just added, so getView gives them a delete
     * button before any reload supplies the real creator key.
     */
    private static final String  CONTACT_KEY_SELF = "__SELF";

    //=================================
    // Local variables
    //=================================

    private boolean userIsCommunityMember = false;
    private FloatingActionButton fabCompose;
    /**
     * Position of the blog entry passed to getBlogEntry in setUpView; it defaults to 0 when the
     * argument is absent.
     */
    private int idx;
    /**
     * Contacts supplied by the host activity, searched by isInContacts for the "Only My Contacts"
     * comment setting.
     */
    private ArrayList<Person> contacts = new ArrayList<>();
    private BlogEntry blog = null;

    /**
     * Starts true. updatePermissions recomputes it, but once it is false it only becomes true
     * again through the author branch; an add that returns no URL also sets it false.
     */
    private boolean commentsAndRelatedLinksAllowed = true;
    /**
     * Built on the first setUpView that finds the entry and bound to that entry's list object;
     * later calls keep this adapter rather than build a new one.
     */
    private RelatedLinksAdapter adapter = null;
    private TextView noItems;
    private ListView listView;

    public BlogEntryRelatedLinksFragment() {}

    /**
     * The two values travel in the argument bundle, which the framework restores when it
     * re-creates the fragment.
     */
    static BlogEntryRelatedLinksFragment newInstance(int idx, boolean isCommunityMember) {
        BlogEntryRelatedLinksFragment f = new BlogEntryRelatedLinksFragment();

        // Supply index and membership input as arguments.
        Bundle args = new Bundle();
        args.putInt("idx", idx);
        args.putBoolean("IsCommunityMember", isCommunityMember);
        f.setArguments(args);

        return f;
    }

    //=================================
    // Overridden Callbacks
    //=================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        idx = getArguments().getInt("idx", 0);
        userIsCommunityMember = getArguments().getBoolean("IsCommunityMember", false);
        // Read once per creation; getContacts casts the host to BlogEntryRelatedLinksActivity.
        contacts = getContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Organization org = getApplicationManager().getSelectedOrg();

        // Without an activity, a selected org or a parent, a placeholder view is returned and none
        // of the list widgets or listeners are set up.
        if ( getActivity() == null || org == null || container == null ) {
            return new View(getActivity());
        }

        View v = inflater.inflate(R.layout.blog_entry_relatedlinks_list,
                container, false);

        listView = (ListView)v.findViewById(R.id.listView);
        noItems = (TextView) v.findViewById(R.id.noItems);

        fabCompose = (FloatingActionButton)v.findViewById(R.id.fabCompose);
        // The compose button uses the org's highlight colour, and a darkened version of it when
        // pressed.
        fabCompose.setColorNormal(org.getHlColor());
        fabCompose.setColorPressed(Tools.getDarkenedColor(org.getHlColor()));
        fabCompose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRelatedLinkEditDialog();
            }
        });

        // Set listener for list view item selection
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try {
                    Organization selectedOrg = getApplicationManager().getSelectedOrg();
                    // The URL comes from the row tag set in getView and is passed through
                    // Tools.ssoLinkForOrg with the current org; any failure is only logged, with
                    // no message to the user.
                    Uri uri = Tools.ssoLinkForOrg(view.getTag(R.id.relatedLinkUrl).toString(), selectedOrg, getContext());
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to open related link: " + e.getMessage());
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running setup on every resume re-reads the entry and re-checks permissions when the user
        // comes back to this screen.
        setUpView();
    }

    @Override
    public void setUpView() {

        if (getApplicationManager().getSelectedOrg() == null || getActivity() == null) {
            return;
        }

        blog = getApplicationManager().getBlogEntry(idx);
        if (blog == null) {
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
            return;
        }

        if (adapter == null) {
            // The entry's list is handed to the adapter as a raw ArrayList, so adapter and entry
            // share one list object.
            adapter = new RelatedLinksAdapter(getActivity(), R.layout.blog_entry_relatedlink, (ArrayList) blog.getRelatedLinks());
            listView.setAdapter(adapter);
        }

        // A null list counts as zero links and shows the empty-state text instead of the list.
        int cnt = blog.getRelatedLinks() != null ? blog.getRelatedLinks().size() : 0;
        if (cnt == 0) {
            noItems.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        }

        // Reached only after the entry was found, which updatePermissions depends on.
        updatePermissions();
    }

    private void createRelatedLink(String link) {
        if (getActivity() == null || link == null) {
            return;
        }

        if (!(link.startsWith("http://") || link.startsWith("https://"))) {
            link = "http://" + link;
        }

        AddRelatedLinkTask networkTask = new AddRelatedLinkTask(getActivity());
        // Args is an inner class of the task, so it has to be built through the task instance.
        AddRelatedLinkTask.Args args = networkTask.new Args(
                getApplicationManager().getSelectedOrg().getTenantCode(),
                blog.getBlogKey(),
                link
        );

        // Runs on the thread pool rather than AsyncTask's serial default, so this request does not
        // wait behind other queued tasks.
        networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    private void showRelatedLinkEditDialog() {
        final EditText input = new EditText(getActivity());

        // Asks for a URI keyboard with no suggestions.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                |InputType.TYPE_TEXT_VARIATION_URI
                |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // The field is prefilled with a scheme and the cursor is put after it, so the user types
        // only the rest.
        input.setText("http://");
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DialogMessageRelatedLinkAddTitle)
                .setMessage(R.string.DialogMessageRelatedLinkAdd)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();
                        createRelatedLink(value.toString());
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        }).show();

    }

    //=================================
    // Helpers
    //=================================

    private class RelatedLinksAdapter extends ArrayAdapter<BlogRelatedLink> {
        /**
         * Layout id kept so getView can inflate fresh rows.
         */
        private int resource;

        public RelatedLinksAdapter(Context context, int resource, ArrayList<BlogRelatedLink> items) {
            super(context, resource, items);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BlogRelatedLink item = getItem(position);

            RelativeLayout row;
            // New rows are a RelativeLayout holding the inflated layout; recycled rows are cast
            // back to RelativeLayout, so every row this adapter makes has that type.
            if (convertView == null) {
                row = new RelativeLayout(getContext());
                String inflater = Context.LAYOUT_INFLATER_SERVICE;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(inflater);
                vi.inflate(resource, row, true);
            } else {
                row = (RelativeLayout) convertView;
            }

            TextView label = (TextView)row.findViewById(R.id.label);
            ImageButton delete = (ImageButton)row.findViewById(R.id.delete);
            label.setText(item.getUrl());
            // The delete button shows when the creator key is the self marker or equals the
            // contact key stored for the current tenant.
            if (item.getCreatedByContactKey().equals(CONTACT_KEY_SELF) ||
                    item.getCreatedByContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
                delete.setColorFilter(getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
                delete.setVisibility(View.VISIBLE);
                delete.setEnabled(true);
                // The click handler reads the link key back from the button tag rather than
                // capturing the item.
                delete.setTag(item.getRelatedLinkKey());
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String key = v.getTag().toString();
                        displayRelatedLinkDeleteConfirmation(key, v);
                    }
                });
            } else {
                // Hiding it here matters for recycled rows, whose button may still be visible from
                // the item they showed before.
                delete.setVisibility(View.GONE);
            }

            // The item click listener in onCreateView reads the URL tag; the key tag is set next
            // to it.
            row.setTag(R.id.relatedLinkKey, item.getRelatedLinkKey());
            row.setTag(R.id.relatedLinkUrl, item.getUrl());
            return row;
        }

    }

    /**
     * Asks for confirmation and, on yes, deletes the link on the server and removes it locally at
     * once. Both handlers find the dialog by the tag it is shown under and remove it.
     */
    private void displayRelatedLinkDeleteConfirmation(final String relatedLinkKey, final View v) {

        YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                getActivity(),
                0,
                getString(R.string.DialogMessageRelatedLinkDeleteTitle),
                getString(R.string.DialogMessageRelatedLinkDelete),
                getString(android.R.string.yes),
                getString(android.R.string.no)
        );

        yesNoDialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                YesNoDialog dialog = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (dialog != null && dialog.getActivity() != null) {
                    dialog.getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }

                getApplicationManager().getSelectedOrg();
                // Disables the pressed delete button.
                v.setEnabled(false);
                DeleteRelatedLinkTask networkTask = new DeleteRelatedLinkTask(getActivity());
                DeleteRelatedLinkTask.Args args = networkTask.new Args(
                        getApplicationManager().getSelectedOrg().getTenantCode(),
                        relatedLinkKey
                );
                // The task starts before the local removal below, but onPostExecute runs on the
                // main thread after this handler returns, so removedIndex and removedLink are
                // already set when it reads them.
                networkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

                // Removes only the first link with a matching key. If the server call later fails,
                // the task puts it back at the same place.
                List<BlogRelatedLink> relatedLinks = blog.getRelatedLinks();
                BlogRelatedLink removeThis = null;

                for (BlogRelatedLink rl : relatedLinks) {
                    if (rl.getRelatedLinkKey().equals(relatedLinkKey)) {
                        removeThis = rl;
                        break;
                    }
                }

                if (removeThis != null) {
                    // Records where the link sat so a failed delete can restore it, e.g. keys [a,
                    // b, c] and deleting b gives index 1.
                    networkTask.removedIndex = relatedLinks.indexOf(removeThis);
                    networkTask.removedLink = removeThis;
                    blog.getRelatedLinks().remove(removeThis);
                }

                adapter.notifyDataSetChanged();
                // Calling setUpView after the notify switches to the empty-state text when the
                // last link was removed.
                setUpView();
            }

            @Override
            public void onNegativeActionSelected() {
                YesNoDialog dialog = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (dialog != null && dialog.getActivity() != null) {
                    dialog.getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
            }
        });

        yesNoDialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }


    /**
     * Order matters. The author check comes first, so the author can add links whenever the
     * setting is not one of the two "No Comments" values; after that an earlier false sticks, and
     * a community entry needs membership before any comment setting is looked at.
     */
    private void updatePermissions() {
        if (!blog.getCommentPermission().equals("No Comments") && !blog.getCommentPermission().equals("No Comments Allowed")
                && blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {

            // the owner can always comment on his own blog posts as long as commenting is allowed at all
            commentsAndRelatedLinksAllowed = true;
            setUpFab();
            return;
        }

        // Once false, it stays false for this fragment except through the author branch above.
        if (commentsAndRelatedLinksAllowed == false) {
            return;
        }

        // A non-empty community key other than EMPTY_GUID, with a user who is not a community
        // member, turns adding off whatever the comment setting says.
        if (blog.getCommunityKey() != null && blog.getCommunityKey().length() != 0 && !blog.getCommunityKey().equals(EMPTY_GUID)
                && !userIsCommunityMember) {
            // community blogs need community membership
            commentsAndRelatedLinksAllowed = false;
        }

        else if (blog.getCommentPermission().equals("Public")
                || blog.getCommentPermission().equals(("Anyone"))
                || blog.getCommentPermission().equals("Authenticated Users Only")) {
            // Any of these three settings allows adding for every user who reached this point.
            commentsAndRelatedLinksAllowed = true;
        }

        else if (blog.getCommentPermission().equals("Members Only") && isMember()) {
            // Example: "Members Only" with a stored member flag for this tenant gives true;
            // without the flag the final else gives false.
            commentsAndRelatedLinksAllowed = true;
        }

        else if (blog.getCommentPermission().equals("Only My Contacts") && isInContacts(blog.getAuthorContactKey())) {
            commentsAndRelatedLinksAllowed = true;
        }
        else {
            commentsAndRelatedLinksAllowed = false;
        }

        setUpFab();
    }

    private void setUpFab() {
        // Only the compose button's visibility changes; the delete buttons in rows follow the
        // creator key alone.
        if (commentsAndRelatedLinksAllowed) {
            fabCompose.setVisibility(View.VISIBLE);
        } else {
            fabCompose.setVisibility(View.GONE);
        }
    }

    /**
     * False without an activity; otherwise the member flag stored for the selected org's tenant.
     */
    private boolean isMember() {
        if (getActivity() == null) {
            return false;
        }
        String tenantCode = getApplicationManager().getSelectedOrg().getTenantCode();
        return PreferencesManager.getUserIsMember(getActivity(), tenantCode);
    }

    /**
     * Compares each contact's id with the author's contact key and stops at the first match.
     */
    private boolean isInContacts(String contactKey) {
        for (Person person : contacts) {
            if (person.getId().equals(contactKey)) {
                return true;
            }
        }

        return false;
    }

    private ArrayList<Person> getContacts() {
        if (getActivity() == null) {
            return null;
        }

        // The host must be BlogEntryRelatedLinksActivity, or this cast throws.
        BlogEntryRelatedLinksActivity activity = (BlogEntryRelatedLinksActivity) getActivity();
        if (activity != null) {
            return activity.getContacts();
        }

        return null;
    }

    //=================================
    // Tasks
    //=================================

    public class DeleteRelatedLinkTask extends AsyncTask<DeleteRelatedLinkTask.Args, Void, NetworkResponse> {

        /**
         * The confirm handler fills removedLink and removedIndex after starting the task; a null
         * removedLink means nothing was removed locally and there is nothing to restore.
         */
        private Context context;
        private BlogRelatedLink removedLink = null;
        private int removedIndex = 0;

        public DeleteRelatedLinkTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Only the first Args is used.
            Args wrapper = args[0];
            return NetworkManager.getInstance().deleteBlogRelatedLink(
                    this.context,
                    wrapper.tenantCode,
                    wrapper.relatedLinkKey
            );
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            // If the fragment is no longer attached, the result is dropped and the list is left as
            // it is.
            if (getActivity() == null) {
                return;
            }

            // On success the local removal stands and nothing else is done.
            if (response.success == true) {
                return;
            }
            else if (response.success == false && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                    && getActivity() != null) {
                ((BaseActivity) getActivity()).promptForLogin(getActivity());
            }
            else {
                Log.e(TAG, "DeleteRelatedLinkTask failed: " + response.message);
            }

            // The link was removed locally when the delete was confirmed, so put it back.
            if (removedLink != null && blog != null && !blog.getRelatedLinks().contains(removedLink)) {
                // Math.min clamps the position, e.g. a link removed from index 3 of a list that
                // now has 2 items goes back at index 2, the end.
                blog.getRelatedLinks().add(Math.min(removedIndex, blog.getRelatedLinks().size()), removedLink);
                adapter.notifyDataSetChanged();
                setUpView();
            }
        }

        /**
         * Holds the tenant and link key for doInBackground.
         */
        protected class Args {
            public String tenantCode;
            public String relatedLinkKey;

            public Args (String tenant, String key) {
                tenantCode = tenant;
                relatedLinkKey = key;
            }
        }
    }

    public class AddRelatedLinkTask extends AsyncTask<AddRelatedLinkTask.Args, Void, NetworkResponse> {

        private Context context;

        public AddRelatedLinkTask(Context context) {
            this.context = context;
        }

        @Override
        protected NetworkResponse doInBackground(Args... args) {
            // Only the first Args is used.
            Args wrapper = args[0];
            return NetworkManager.getInstance().createBlogRelatedLink(
                    this.context,
                    wrapper.tenantCode,
                    wrapper.blogKey,
                    wrapper.linkUrl
            );
        }

        @Override
        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);

            if (getActivity() == null) {
                return;
            }

            if (response.success == true) {
                try {
                    BlogRelatedLink returnedLink = (BlogRelatedLink)response.data;
                    // Marks the returned link as the user's own so getView shows its delete
                    // button.
                    returnedLink.setCreatedByContactKey(CONTACT_KEY_SELF);

                    // A result without a URL counts as a failure. It also turns adding off for
                    // this fragment and hides the compose button.
                    if (returnedLink.getUrl() == null || returnedLink.getUrl().length() == 0) {
                        // things didn't work
                        commentsAndRelatedLinksAllowed = false;
                        Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                        setUpFab();

                    } else {
                        // things worked
                        blog.getRelatedLinks().add(0, returnedLink);
                        // The link was inserted at the top of the shared list. setUpView then
                        // hides the empty-state text if this is the first link.
                        adapter.notifyDataSetChanged();
                        setUpView();
                    }
                }
                catch (Exception e) {
                    // A response whose data is not a BlogRelatedLink, or is null, ends up here and
                    // is reported as a failed add.
                    Log.e(TAG, "Unable to parse server response: " + e.getMessage());
                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                }
            }

            else if (response.success == false && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials))
                    && getActivity() != null) {
                ((BaseActivity) getActivity()).promptForLogin(getActivity());
            }

            else {
                // Any other failure is logged and shown to the user; nothing is added to the list.
                Log.e(TAG, "AddRelatedLinkTask failed: " + response.message);
                Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
            }
        }

        protected class Args {
            public String tenantCode;
            public String blogKey;
            public String linkUrl;

            public Args (String tenant, String blog, String link) {
                tenantCode = tenant;
                blogKey = blog;
                linkUrl = link;
            }
        }
    }

}
