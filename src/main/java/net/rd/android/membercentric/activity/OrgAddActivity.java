/*
 * Lets the user search the known organizations by text and pick one to sign in to. A search runs
 * only when the keyboard's search action or Enter fires with non-empty text, while emptying the
 * field hides and clears the list. Matches, minus the currently selected org, are sorted by short
 * name and shown in a RecyclerView whose rows open LoginActivity for the tapped org with the
 * welcome text hidden. searchResults is the one list shared by the search, the text watcher and
 * the adapter.
 */
package net.rd.android.membercentric.activity;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.PicassoHttp;
import net.rd.android.membercentric.util.SimpleLayoutTransition;

public class OrgAddActivity extends BaseActivity {
    private static final String TAG = "OrgAddActivity";

    private RelativeLayout container;

    private EditText search;
    private AppCompatButton cancel;

    private RecyclerView resultsList;

    /**
     * Backing list for the adapter; it is changed in place and notifyDataSetChanged follows each
     * change, so the adapter holds no copy of it.
     */
    private List<Organization> searchResults = new ArrayList<>();
    private ResultsAdapter resultsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_orgadd);

        resultsAdapter = new ResultsAdapter();

        // Set the status bar to transparent
        setUpStatusBar(Color.TRANSPARENT);

        // Get views
        container = (RelativeLayout) findViewById(R.id.container);
        search = (EditText) findViewById(R.id.search);
        cancel = (AppCompatButton) findViewById(R.id.cancel);
        resultsList = (RecyclerView) findViewById(R.id.results);

        // Listeners
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int id, KeyEvent key) {
                // Returns true even when the field is empty, so the action is consumed without
                // starting a search.
                if (id == EditorInfo.IME_ACTION_SEARCH
                        || key == null || key.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    if (TextUtils.isEmpty(search.getText()) == false) {
                        // Close the keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

                        searchOrgs(search.getText().toString());
                    }

                    return true;
                }

                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an empty field clears the list; edits that leave text keep the old results
                // until the next search.
                if (TextUtils.isEmpty(s)) {
                    // Hide the list view.
                    resultsList.setVisibility(View.GONE);
                    searchResults.clear();
                    resultsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Set up the results list
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setAdapter(resultsAdapter);
        resultsList.setItemAnimator(new DefaultItemAnimator());

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Set layout transition
        LayoutTransition transition = new SimpleLayoutTransition(this);
        // Views that appear in the container wait 500 ms before animating in, such as the results
        // list when it is first made visible.
        transition.setStartDelay(LayoutTransition.APPEARING, 500);

        container.setLayoutTransition(transition);
    }

    /**
     * Matching is a substring test on Organization.toString(), ignoring case. The currently
     * selected organization is excluded by tenant code, ignoring case.
     */
    private void searchOrgs(String search) {
        if (search == null) {
            return;
        }

        List<Organization> allOrgs = getApplicationManager().getOrgList();
        Organization selectedOrg = getApplicationManager().getSelectedOrg();

        searchResults.clear();

        for (Organization org : allOrgs) {
            if (org.toString().contains(search.toLowerCase())) {
                // With no selected org every match is kept.
                if (selectedOrg == null || selectedOrg.getTenantCode().equalsIgnoreCase(org.getTenantCode()) == false) {
                    searchResults.add(org);
                }
            }
        }

        // Sort alphabetically
        Collections.sort(searchResults, new Comparator<Organization>() {
            public int compare(Organization org1, Organization org2) {
                return org1.getShortName().compareTo(org2.getShortName());
            }
        });

        resultsAdapter.notifyDataSetChanged();

        // The list is shown even when nothing matched, leaving it visible but empty; it scrolls to
        // the top only when there are results.
        resultsList.setVisibility(View.VISIBLE);
        if (searchResults.size() > 0) {
            resultsList.scrollToPosition(0);
        }
    }

    /**
     * This screen is not finished, so Back from the login screen returns to these results.
     */
    private void selectOrg(Organization org) {
        // Display the selected org. Once the user signs in, we will update the user's default org.
        final Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("TenantCode", org.getTenantCode());
        intent.putExtra("HideWelcome", true);
        startActivity(intent);
    }

    private class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {

        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the layout
            View view = inflater.inflate(R.layout.listitem_orgsearch, parent, false);
            ResultHolder holder = new ResultHolder(view);

            return holder;
        }

        public void onBindViewHolder(ResultHolder holder, int position) {
            Organization result = searchResults.get(position);
            holder.bindResult(result);
        }

        @Override
        public long getItemId(int position) {
            Organization result = searchResults.get(position);
            // The row id is derived from the hash of the tenant code.
            return result.getTenantCode().hashCode();
        }

        public int getItemCount() {
            return searchResults.size();
        }
    }

    private class ResultHolder extends RecyclerView.ViewHolder {

        private Organization result;

        private ImageView logo;
        private TextView abbreviation;
        private TextView name;

        public ResultHolder(View i) {
            super(i);

            logo = (ImageView) i.findViewById(R.id.logo);
            abbreviation = (TextView) i.findViewById(R.id.abbreviation);
            name = (TextView) i.findViewById(R.id.name);

            // The listener is made once per holder and reads result at tap time, so a recycled row
            // opens the org it was last bound to.
            i.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // User tapped this org. Navigate to the login screen for this org.
                    selectOrg(result);
                }
            });
        }

        public void bindResult(Organization r) {
            result = r;

            // Set contents
            PicassoHttp.getInstance(getApplicationContext()).load(result.getLogoUrl()).into(logo);

            abbreviation.setText(result.getShortName());
            name.setText(result.getLongName());
        }
    }
}
