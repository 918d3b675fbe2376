/*
 * Displays one blog entry, chosen by its position idx in the application manager's list, inside
 * BlogEntryDetailActivity. onCreateView inflates the layout and wires the link handling and button
 * listeners, and onResume calls setUpView, which fills the views from the current BlogEntry and
 * works out whether the user belongs to its community. The options menu offers edit and delete to
 * the author of an unpublished entry, and it offers recommend or unrecommend based on community
 * membership. Recommending changes the local state first, and RecommendTask then keeps the change
 * or rolls it back. Delete goes through a confirmation dialog and DeleteTask, and the action bar
 * title is set either at once or later through the updateTitle flag.
 */
package net.rd.android.membercentric.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryCommentsActivity;
import net.rd.android.membercentric.activity.BlogEntryDetailActivity;
import net.rd.android.membercentric.activity.BlogEntryRelatedLinksActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.LoadingDialog;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

public class BlogEntryDetailFragment extends BaseFragment
{
	/**
	 * A community key that is null or equal to this constant is treated as the entry having no
	 * community, both in the membership check and in the recommend menu rule.
	 */
	private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
	private static final String TAG = "BlogEntryDetailFragment";
	/**
	 * Stores the position in the fragment arguments so it survives recreation; onCreate reads it
	 * back with a default of 0.
	 */
	static BlogEntryDetailFragment newInstance(int idx) 
	{
		BlogEntryDetailFragment f = new BlogEntryDetailFragment();
		
		Bundle args = new Bundle();
		args.putInt("idx", idx);
		f.setArguments(args);
		
		return f;
	}
	
	private RoundedImageView photo;
	private TextView authorName;
	private TextView date;
	private LinearLayout headerContainer;
	private TextView descriptionTitle;
	private TextView descriptionRecommendations;
	private WebView content;
	private Button commentsButton;
	private Button relatedLinksButton;
	private LinearLayout buttonsContainer;
	
	/**
	 * Fetched again on every setUpView call; it stays null until a fetch succeeds, and the menu
	 * and title code check for that.
	 */
	private BlogEntry blog = null;
	/**
	 * Kept from onCreateOptionsMenu so that setUpMenu and RecommendTask can reach menu items
	 * later.
	 */
	private Menu menu;
	/**
	 * The same position is passed to the comments, related links, edit and delete actions so that
	 * they all address this entry.
	 */
	private int idx = 0;
	private boolean fragmentIsVisible = false;
	/**
	 * Set when the fragment became visible before the action bar or the entry was ready; setUpView
	 * sees it and applies the title.
	 */
	private boolean updateTitle = false;
	/**
	 * Only ever set to true, in setUpView; it is forwarded to the comments and related links
	 * screens and gates the recommend item.
	 */
	private boolean userIsCommunityMember = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		
		idx = getArguments().getInt("idx", 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Organization org = getApplicationManager().getSelectedOrg();
		// With no activity, organization or container, an empty placeholder view is returned and
		// none of the fields are bound.
		if (getActivity() == null || org == null || container == null)
			return new View(getActivity());
		
        View v = inflater.inflate(R.layout.blog_entry_detail_activity, container, false);

        photo = (RoundedImageView)v.findViewById(R.id.photo);
        authorName = (TextView)v.findViewById(R.id.authorName);
        date = (TextView)v.findViewById(R.id.date);
        headerContainer = (LinearLayout)v.findViewById(R.id.headerContainer);
        buttonsContainer = (LinearLayout)v.findViewById(R.id.buttonsContainer);
        descriptionTitle = (TextView)v.findViewById(R.id.descriptionTitle);
        descriptionRecommendations = (TextView)v.findViewById(R.id.descriptionRecommendations);
        content = (WebView) v.findViewById(R.id.content);
        commentsButton = (Button)v.findViewById(R.id.commentsButton);
        relatedLinksButton = (Button)v.findViewById(R.id.relatedLinksButton);

        //Add an inner web client that will open links in the native browser
        content.setWebViewClient(new WebViewClient()
        {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) 
        	{
	    		 // Only http, https, tel and mailto links are sent to an outside app; returning
	    		 // false for any other URL lets the WebView load it itself, relative to the asset
	    		 // base URL.
	    		 if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("tel") || url.startsWith("mailto"))) 
	    		 {
	    			 // The URL goes through Tools.ssoLinkForOrg with the currently selected
	    			 // organization, and the resulting Uri is opened with a VIEW intent.
	    			 Uri uri = Tools.ssoLinkForOrg(url, getApplicationManager().getSelectedOrg(), view.getContext());
	    			 
	                 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                 try
	                 {
	                     view.getContext().startActivity(intent);
	                 }
	                 catch (ActivityNotFoundException e)
	                 {
	                     Toast.makeText(view.getContext(), getString(R.string.ErrorMissingFeature), Toast.LENGTH_LONG).show();
	                 }
	                 // True tells the WebView not to load the URL itself, even when no app could
	                 // handle it and only the toast was shown.
	                 return true;
	    		 }
	    		 return false;
        	}
        });
        
        //Use a transparent background for the web view
        content.setBackgroundColor(Color.TRANSPARENT);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        content.getSettings().setBuiltInZoomControls(true);
        content.getSettings().setDisplayZoomControls(false);
        
        headerContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getActivity() != null)
				{
			        Intent i =  new Intent(getActivity(), UserProfileActivity.class);
			        // The author's contact key is read from the view tag, which setUpView sets on
			        // headerContainer.
			        i.putExtra("ContactKey", v.getTag().toString());
					startActivity(i);
				}
			}
        });
        
        // Tints the button with the organization's highlight color; setUpView applies the same
        // tint again on each refresh.
        commentsButton.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
        commentsButton.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), BlogEntryCommentsActivity.class);
				i.putExtra("idx", idx);
				i.putExtra("IsCommunityMember", userIsCommunityMember);
				startActivity(i);
			}
        	
        });
        
        relatedLinksButton.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
        relatedLinksButton.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), BlogEntryRelatedLinksActivity.class);
				i.putExtra("idx", idx);
				i.putExtra("IsCommunityMember", userIsCommunityMember);
				startActivity(i);
			}
        	
        });
        
        return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The view is rebuilt from the current list entry every time the fragment resumes, not
		// only on its first creation.
		setUpView();
	}
	
	@Override
	public void onDestroy()
	{
		//Make sure we free up any related resources from WebView explicitly
		if (content != null)
	    {
	    	// Loading a blank page before destroy stops the current content, and nulling the field
	    	// makes a second call skip this block.
	    	content.loadUrl("about:blank");
	    	content.destroy();
	        content = null;
	     }
		
		super.onDestroy();
	}
	
	@Override
	public void setUpView()
	{
		if (getActivity() == null)
			return;
		
		//Load the blog entry
		blog = getApplicationManager().getBlogEntry(idx);
		if (blog == null)
		{
			Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
			return;
		}
		
		//Check if the current user is a member of the community
		String communityKey = blog.getCommunityKey();
		// Linear scan of the user's communities that stops at the first key match; a null or
		// EMPTY_GUID key skips the scan.
		if (communityKey != null && !communityKey.equals(EMPTY_GUID))
		{
			for (Community c : getApplicationManager().getMyCommunities())
			{
				if (c.getCommunityKey().equals(communityKey))
				{
					userIsCommunityMember = true;
					break;
				}
			}
		}
		
		//Set the author photo and tag
		String photoUrl = blog.getAuthorPictureUrl();
		// The literal text "null" is handled the same as a missing picture URL, and both show the
		// nophoto drawable.
		if (photoUrl != null && !photoUrl.equals("null"))
		{
			// Company authors are shown whole in a square frame, and people are cropped into an
			// oval.
			if (blog.isAuthorCompany())
			{
				photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				photo.setOval(false);
			}
			else
			{
				photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				photo.setOval(true);
			}
			Picasso.with(getActivity()).load(photoUrl).placeholder(R.drawable.nophoto).into(photo);
		}
		else
		{
			photo.setImageResource(R.drawable.nophoto);
		}
		
		//Set the author's name
		authorName.setText(blog.getAuthorDisplayName());
		
		//Set the create date
		if (blog.getCreatedOn() != null)
		{
			// The creation time is converted to the device's default time zone and printed as the
			// full month name, day, year, then "at" and a 12-hour time with AM/PM.
			date.setText(blog.getCreatedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
			date.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the space the date would take, so the header layout
			// does not shift.
			date.setVisibility(View.INVISIBLE);
		}
		headerContainer.setTag(blog.getAuthorContactKey());
		
		//Set the blog title
		descriptionTitle.setText(blog.getBlogTitle());
		descriptionTitle.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());
		
		//Set the recommendation counter
		if (blog.getRecommendationCount() == 1)
		{
			descriptionRecommendations.setText(getString(R.string.BlogRecommendationsCountLabelOne));
		}
		else
		{
			descriptionRecommendations.setText(getString(R.string.BlogRecommendationsCountLabel).replace("[n]", String.valueOf(blog.getRecommendationCount())));
		}
		
		//Load the blog text and replace line breaks
		String blogText = blog.getBlogText();
		if (blogText != null && blogText.length() > 0 && !blogText.equals("null"))
		{
			// Newlines become <br> because the text is rendered as HTML, where plain line breaks
			// collapse; the asset base URL lets relative references resolve to app assets.
			content.loadDataWithBaseURL("file:///android_asset/", blogText.replace("\n", "<br>"), "text/html", "utf-8", null);
		} 
		else
		{
			// An empty page is loaded so that an earlier entry's text does not remain in the view.
			content.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);
		}
		
		//Load the organization
		Organization org = getApplicationManager().getSelectedOrg();
		// Without a selected organization the button labels, container visibility and pending
		// title are left untouched.
		if (org == null)
			return;
		
		//Set the comments button label and color
		commentsButton.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
		if (blog.getCommentCount() == 1)
		{
			commentsButton.setText(getString(R.string.BlogCommentsCountLabelOne));
		}
		else
		{
			commentsButton.setText(getString(R.string.BlogCommentsCountLabel).replace("[n]", String.valueOf(blog.getCommentCount())));
		}
		
		//Set the related links button label and color
		relatedLinksButton.getBackground().setColorFilter(org.getHlColor(), PorterDuff.Mode.SRC_ATOP);
		// A null related links list counts as zero links.
		int linkCount = blog.getRelatedLinks() != null ? blog.getRelatedLinks().size() : 0;
		if (linkCount == 1)
		{
			relatedLinksButton.setText(getString(R.string.BlogRelatedLinksCountLabelOne));
		}
		else
		{
			relatedLinksButton.setText(getString(R.string.BlogRelatedLinksCountLabel).replace("[n]", String.valueOf(linkCount)));
		}
		
		//Show or hide the container with the comment and related link buttons
		if (blog.getCommentPermission() != null && (blog.getCommentPermission().equals("No Comments") || blog.getCommentPermission().equals("No Comments Allowed"))
			&& blog.getCommentCount() == 0
			&& linkCount == 0)
		{
			buttonsContainer.setVisibility(View.GONE);
		}
		else
		{
			buttonsContainer.setVisibility(View.VISIBLE);
		}
		
		//Update the title if necessary
		if (updateTitle)
			updateTitle();
	}
	
	private void displayDeleteConfirmation()
	{
		if (getActivity() == null)
			return;
		
		// The dialog is shown under the tag "YesNoDialog", and both listener methods look it up by
		// that tag to dismiss it.
		final YesNoDialog yesNo = YesNoDialog.newInstance(getActivity(),
				0,
				getString(R.string.DialogMessageBlogDeleteConfirmationTitle), 
				getString(R.string.DialogMessageBlogDeleteConfirmation),
				getString(R.string.DialogMessageBlogDeleteConfirmationOK),
				getString(android.R.string.cancel));
		yesNo.setYesNoDialogListener(new YesNoDialogListener()
		{
			@Override
			public void onPositiveActionSelected()
			{
				try
				{
					YesNoDialog f = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
					if (f != null)
						f.dismiss();
				}
				catch (Exception e)
				{
					Log.w(TAG, "Could not close dialog fragment");
				}	
				
				try
				{
					// When other entries exist, the entry is removed from the activity right after
					// the task starts; a sole entry is removed only in DeleteTask.onPostExecute,
					// after the server succeeds.
					DeleteTask dt = new DeleteTask(getActivity());
					DeleteTask.Args args = dt.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey());
					dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
					
					//If deleting a blog entry that is not the only one in the stack, pop it off now
					if (getApplicationManager().getBlogEntries().size() > 1)
					{
						((BlogEntryDetailActivity) getActivity()).deleteItemAt(idx);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Could not delete item");
				}
			}

			@Override
			public void onNegativeActionSelected()
			{
				try
				{
					YesNoDialog f = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
					if (f != null)
						f.dismiss();
				}
				catch (Exception e)
				{
					Log.w(TAG, "Could not close dialog fragment");
				}
			}

		});
		yesNo.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
	}
	
	private void setUpMenu()
	{
		// Skips work until the menu exists and the fragment is visible; onCreateOptionsMenu calls
		// it once the menu is inflated.
		if (menu == null || !isVisible())
			return;
		
		//Check if the user can edit the blog entry
		MenuItem item = menu.findItem(R.id.edit);
		if (item != null)
		{
			// Edit appears only for an unpublished entry whose author contact key equals the
			// user's own stored contact key for the selected organization's tenant.
			if (blog != null &&
				!blog.isPublished() &&
				blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode())))
			{
				item.setVisible(true);
				item.setEnabled(true);
			}
			else
			{
				item.setVisible(false);
				item.setEnabled(false);
			}
		}
		
		//Check if the user can delete the blog entry
		item = menu.findItem(R.id.delete);
		// Delete follows the same rule, but unlike edit it is left unchanged while the entry is
		// still null.
		if (blog != null && item != null)
		{
			if (!blog.isPublished() &&
				blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode())))
			{
				item.setVisible(true);
				item.setEnabled(true);
			}
			else
			{
				item.setVisible(false);
				item.setEnabled(false);
			}
		}
		
		item = menu.findItem(R.id.recommend);
		if (item != null)
		{
			if (blog != null)
			{
				// Recommend is available when the entry has no community or the user is a member;
				// its title doubles as the state that onOptionsItemSelected reads.
				if (blog.getCommunityKey() == null || blog.getCommunityKey().equals(EMPTY_GUID) || userIsCommunityMember)
				{
					if (blog.isRecommended())
					{
						item.setIcon(R.drawable.ic_action_recommend_up);
						item.setTitle(getString(R.string.MenuItemUnrecommend));
					} 
					else
					{
						item.setIcon(R.drawable.ic_action_recommend_up_off);
						item.setTitle(getString(R.string.MenuItemRecommend));
					}
				}
				else
				{
					item.setVisible(false);
				}
			}
			else
				item.setVisible(false);
		}
		
	}
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.blog_entry_detail, menu);
		this.menu = menu;
		
		setUpMenu();
		
		super.onCreateOptionsMenu(menu, inflater); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (getActivity() == null)
			return super.onOptionsItemSelected(item);
		
		if (item.getItemId() == R.id.recommend)
		{
			// The current title decides the action; the flag, title and icon flip before the
			// request finishes, and RecommendTask reverts them if the request fails.
			if (item.getTitle().equals(getString(R.string.MenuItemRecommend)))
			{
				RecommendTask rt = new RecommendTask(getActivity());
				// The third argument is false here, meaning add a recommendation; the unrecommend
				// branch passes true.
				RecommendTask.Args args = rt.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), false);
				rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
				blog.setRecommended(true);
				item.setTitle(getString(R.string.MenuItemUnrecommend));
				item.setIcon(R.drawable.ic_action_recommend_up);
				return true;
			}
			else if (item.getTitle().equals(getString(R.string.MenuItemUnrecommend)))
			{
				RecommendTask rt = new RecommendTask(getActivity());
				RecommendTask.Args args = rt.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), blog.getBlogKey(), true);
				rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
				blog.setRecommended(false);
				item.setTitle(getString(R.string.MenuItemRecommend));
				item.setIcon(R.drawable.ic_action_recommend_up_off);
				return true;
			}
			else
			{
				Log.e(TAG, "Menu item was in an unknown state, aborting");
				return true;
			}
		}
		else if (item.getItemId() == R.id.permalink)
		{
            try
            {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
                // The permalink is copied as plain text, labeled with the permalink header string.
                ClipData clip = ClipData.newPlainText(getString(R.string.BlogsPermalinkHeader), blog.getPermalink());
                clipboard.setPrimaryClip(clip);
                
                Toast.makeText(getActivity(), R.string.BlogToastCopiedPermalink, Toast.LENGTH_SHORT).show();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Unable to copy permalink to clipboard: " + e.getMessage());
                Toast.makeText(getActivity(), R.string.ErrorFailedToCopyPermalink, Toast.LENGTH_SHORT).show();
            }
            
		}
		else if (item.getItemId() == R.id.edit)
		{
			((BlogEntryDetailActivity)getActivity()).launchEditActivity(
				idx, 
				blog.getBlogKey(), 
				blog.getBlogTitle(), 
				blog.getBlogText(), 
				blog.getCommunityKey(), 
				blog.getViewPermission(),
				blog.getCommentPermission());
			return true;
		}
		else if (item.getItemId() == R.id.delete)
		{
			displayDeleteConfirmation();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An inner class, so it reads and updates this fragment's blog and menu directly when it
	 * finishes.
	 */
	public class RecommendTask extends AsyncTask<RecommendTask.Args, Void, NetworkResponse>
	{
		private boolean isUnrecommend = false;
		private Context context;

		protected class Args
		{
			public Args(String tenantCode, String blogKey, boolean isUnrecommend)
			{
				this.tenantCode = tenantCode;
				this.blogKey = blogKey;
				this.isUnrecommend = isUnrecommend;
			}
			
			public String tenantCode;
			public String blogKey;
			public boolean isUnrecommend;
		}
		
		public RecommendTask(Context App)
		{
			context = App;
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];
			// The direction is stored so onPostExecute knows how to adjust the count or revert the
			// flag.
			isUnrecommend = args.isUnrecommend;
			if (args.isUnrecommend)
			{
				return NetworkManager.getInstance().removeBlogEntryRecommendation(context, args.tenantCode, args.blogKey);
			}
			else
			{
				return NetworkManager.getInstance().addBlogEntryRecommendation(context, args.tenantCode, args.blogKey);
			}
		}
		
		@Override
		protected void onPostExecute(NetworkResponse result) 
		{
			super.onPostExecute(result);
			// Once the fragment has no activity, neither the menu nor the view is touched.
			if (getActivity() == null)
				return;
			
			MenuItem item = menu.findItem(R.id.recommend);
			if (item != null)
				item.setEnabled(true);
			
			// On success the local count is adjusted without going below zero: unrecommending at 0
			// stays at 0, and recommending at 2 becomes 3; setUpView then redraws the label.
			if (result.success)
			{
				if (isUnrecommend && blog.getRecommendationCount() > 0)
					blog.setRecommendationCount(blog.getRecommendationCount() - 1);
				else if (!isUnrecommend)
					blog.setRecommendationCount(blog.getRecommendationCount() + 1);
				
				setUpView();
				return;
			}

			// The request was not accepted, so the flag and menu item go back to their prior state.
			blog.setRecommended(isUnrecommend);
			if (item != null)
			{
				item.setTitle(getString(isUnrecommend ? R.string.MenuItemUnrecommend : R.string.MenuItemRecommend));
				item.setIcon(isUnrecommend ? R.drawable.ic_action_recommend_up : R.drawable.ic_action_recommend_up_off);
			}

			// The login prompt is shown only when the failure message equals the
			// invalid-credentials string; any other failure is only logged.
			if (!result.success && result.message != null && result.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null)
			{
				((BaseActivity)getActivity()).promptForLogin(getActivity());
			}
			else
			{
				Log.e(TAG, "RecommendTask failed: " + result.message);
			}
		}
	}
	
	/**
	 * The sole-entry case relies on this task: onPreExecute shows the loading dialog, and
	 * onPostExecute removes it and then the entry.
	 */
	public class DeleteTask extends AsyncTask<DeleteTask.Args, Void, NetworkResponse>
	{
		private Context context;
		
		protected class Args
		{
			public Args(String tenantCode, String blogKey)
			{
				this.tenantCode = tenantCode;
				this.blogKey = blogKey;
			}
			
			public String tenantCode;
			public String blogKey;
		}
		
		public DeleteTask(Context App)
		{
			context = App;
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The loading dialog appears only for the last remaining entry, because in every other
			// case the entry has already been removed from the activity.
			if (getApplicationManager().getBlogEntries().size() == 1 && getActivity() != null)
				LoadingDialog.newInstance(getString(R.string.DialogMessageDeletingBlogEntry)).show(getActivity().getSupportFragmentManager(), "LoadingDialog");
		}

		@Override
		protected NetworkResponse doInBackground(Args... params)
		{
			Args args = params[0];
			return NetworkManager.getInstance().deleteBlogEntry(context, args.tenantCode, args.blogKey);
		}

		@Override
		protected void onPostExecute(NetworkResponse result)
		{
			super.onPostExecute(result);
			if (getActivity() == null)
				return;

			//Remove the loading dialog
			LoadingDialog loading = (LoadingDialog)getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDialog");
			if (loading != null && loading.getActivity() != null)
			{
				// commitAllowingStateLoss lets the removal go through even if the activity has
				// already saved its state.
				getActivity().getSupportFragmentManager().beginTransaction().remove(loading).commitAllowingStateLoss();
			}
			
			//Handle blog removal from stack if this was the only one in the stack
			if (result.success && getApplicationManager().getBlogEntries().size() == 1)
			{
				((BlogEntryDetailActivity)getActivity()).deleteItemAt(idx);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (getActivity() == null)
			return;
		
		// The title is applied at once when the action bar and entry are ready; otherwise the flag
		// defers it to the next setUpView.
		fragmentIsVisible = isVisibleToUser;
		Log.d(TAG, "setUserVisibleHint; fragmentIsVisible = " + fragmentIsVisible);
		if (fragmentIsVisible)
		{
			if (((BaseActivity)getActivity()).getSupportActionBar() != null && blog != null)
			{
				updateTitle();
			}
			else
			{
				updateTitle = true;
			}
		}
	}
	
	/**
	 * Any failure while setting the title is logged, and the pending flag is cleared either way so
	 * the update is not retried.
	 */
	private void updateTitle()
	{
		try
		{
        	((BaseActivity)getActivity()).getSupportActionBar().setTitle(blog.getBlogTitle());
        }
		catch (Exception e)
        {
        	Log.e(TAG, "Unable to update action bar title: " + e.getMessage());
        }
		updateTitle = false;
	}
}
