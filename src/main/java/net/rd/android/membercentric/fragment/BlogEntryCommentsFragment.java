/*
 * Shows the comments of one blog entry, picked by index from the application manager, and lets the
 * user add, edit or delete their own comments. onResume calls setUpView, which binds a
 * CommentsAdapter to the entry's own comment list, switches between the list and the empty-state
 * text, and runs updatePermissions to decide whether the compose button shows. The compose button
 * and each row's edit button open a text dialog whose result goes to AddCommentTask. The delete
 * button confirms through YesNoDialog, removes the comment locally at once and starts
 * DeleteCommentTask, which puts the comment back if the server call fails. Both tasks change the
 * entry's comment list in onPostExecute on the main thread, then refresh the adapter and rerun
 * setUpView.
 */
package net.rd.android.membercentric.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.BlogEntryCommentsActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.model.Person;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

public class BlogEntryCommentsFragment extends BaseFragment {

	private static final String TAG = "BlogEntryCommentsFrag";
	
	/**
	 * Author key given to comments created in this session, so getView shows edit and delete for
	 * them without comparing against the stored self key.
	 */
	private static final String CONTACT_KEY_SELF = "__SELF";
	private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
	
	/**
	 * Filled from the host activity in onCreate; isInContacts searches it for the "Only My
	 * Contacts" permission.
	 */
	private ArrayList<Person> contacts = new ArrayList<Person>();
	
	private ListView listView;
	private TextView noItems;
	
	private CommentsAdapter adapter = null;
	private BlogEntry blog = null;
	/**
	 * Position of the entry among the application manager's blog entries, read from the "idx"
	 * argument.
	 */
	private int idx = 0;
	/**
	 * Drives the compose button's visibility through setUpFab. updatePermissions sets it, and
	 * AddCommentTask forces it to false when the server returns a comment with no key.
	 */
	private boolean commentsAndRelatedLinksAllowed = true;
	private boolean userIsCommunityMember = false;
	
	private FloatingActionButton fabCompose = null;
	
	/**
	 * The argument keys must match the ones onCreate reads: "idx" and "IsCommunityMember".
	 */
	static BlogEntryCommentsFragment newInstance(int idx, boolean isCommunityMember) {
		BlogEntryCommentsFragment fragment = new BlogEntryCommentsFragment();
		Bundle args = new Bundle();
    	args.putInt("idx", idx);
    	args.putBoolean("IsCommunityMember", isCommunityMember);
    	fragment.setArguments(args);
		return fragment;
	}
	
	public BlogEntryCommentsFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
        this.idx = getArguments().getInt("idx", 0);
        // A missing flag counts as not a member.
        userIsCommunityMember = getArguments().getBoolean("IsCommunityMember", false);
        // Read once at creation. getContacts casts the host to BlogEntryCommentsActivity, so the
        // fragment must be hosted by that activity.
        contacts = getContacts();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final Organization org = getApplicationManager().getSelectedOrg();
		
		// Without an activity, a selected organization or a container, a bare View is returned and
		// the list, empty-state text and compose button fields are never assigned.
		if (getActivity() != null &&
			org != null && 
			container != null) {
			
			View rootView = inflater.inflate(R.layout.blog_entry_comments_list, container, false);
	        
	        // Set up the comments list view
	        listView = (ListView) rootView.findViewById(R.id.listView);
	        noItems = (TextView) rootView.findViewById(R.id.noItems);
	        
	        fabCompose = (FloatingActionButton) rootView.findViewById(R.id.fabCompose);
	        // The button takes the organization's highlight color, and a darkened shade of it when
	        // pressed.
	        fabCompose.setColorNormal(org.getHlColor());
	        fabCompose.setColorPressed(Tools.getDarkenedColor(org.getHlColor()));
	        fabCompose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null key tells showCommentEditDialog and AddCommentTask to create a new
					// comment rather than edit one.
					showCommentEditDialog(null);
				}
			});
			
			return rootView;
			
		} else {
			return new View(getActivity());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so comment changes made while the screen was hidden are shown
		// again.
		setUpView();
	}
	
	@Override
	public void setUpView() {
	
		if(getApplicationManager().getSelectedOrg() == null || getActivity() == null) {
			return;
		}
		
		// The entry is fetched again on each call, so the tasks and permission checks always work
		// on the current entry object.
		blog = getApplicationManager().getBlogEntry(idx);
		
		if(blog == null) {
			Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The adapter is built once, around the entry's own comment list rather than a copy. The
		// tasks' adds and removes on blog.getComments() therefore appear after
		// notifyDataSetChanged.
		if(adapter == null) {
			adapter = new CommentsAdapter(getActivity(), R.layout.blog_entry_comment, (ArrayList<BlogComment>) blog.getComments());
			listView.setAdapter(adapter);
		}
		
		// The choice uses the stored comment count, not the list size. This is why each task
		// raises or lowers the count whenever it changes the list.
		if (blog.getCommentCount() == 0) {
			noItems.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noItems.setVisibility(View.GONE);
		}
	
		//Should we disable comments and related items?
		updatePermissions();
		
	}
	
	/**
	 * A null commentKey leads AddCommentTask to create a comment; any other key leads it to edit
	 * that comment. THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead
	 * of queuing behind them on the default serial executor.
	 */
	private void createOrUpdateComment(final String commentBody, final String commentKey) {
	    
	    if(getActivity() == null) {
	        return;
	    }

	    AddCommentTask addCommentTask = new AddCommentTask(getActivity());
	    AddCommentTask.Args commentArgs = addCommentTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(),
	    		blog.getBlogKey(),
	            commentBody,
	            commentKey);
	    
	    addCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentArgs);
	}
	
	private void showCommentEditDialog(final String commentKey) {
		
		BlogComment comment = null;
		
		// get the existing comment if we're editing
		if(commentKey != null) {
			// Linear search by key; comments with a null key never match, so an unknown key leaves
			// the dialog empty, as when adding.
			for (BlogComment c : blog.getComments()) {
				if (c.getCommentKey() != null && c.getCommentKey().equals(commentKey)) {
					comment = c;
					break;
				}
			}
		}
		
		// The title and button text are the same whether adding or editing.
		String title = getString(R.string.DialogMessageCommentAddTitle);
    	int btnTitle = R.string.DialogMessageCommentAddOK;
    	
    	final EditText input = new EditText(getActivity());
    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    	
    	if(comment != null) {
    		input.setText(comment.getCommentBody());
    		// Puts the cursor after the existing text, so editing continues at the end.
    		input.setSelection(input.getText().length());
    	}
    	
    	new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setMessage(R.string.DialogMessageCommentAdd)
        .setView(input)
        .setPositiveButton(btnTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
            	// The text is sent exactly as typed, including an empty string; commentKey decides
            	// create or edit.
            	createOrUpdateComment(input.getText().toString(), commentKey);
                
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
	}
	
	private void displayCommentDeleteConfirmation(final String commentKey, final View view) {
		YesNoDialog deleteDialog = YesNoDialog.newInstance(
		        getActivity(), 
		        0, 
		        getString(R.string.DialogMessageCommentDeleteTitle), 
		        getString(R.string.DialogMessageCommentDelete), 
		        getString(android.R.string.yes), 
		        getString(android.R.string.no));
		
		deleteDialog.setYesNoDialogListener(new YesNoDialogListener() {
			
			@Override
			public void onPositiveActionSelected() {
				// Looked up by the same "YesNoDialog" tag that show uses below, then removed with
				// commitAllowingStateLoss so dismissal still works after the state has been saved.
				YesNoDialog deleteDialog = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if(deleteDialog != null && deleteDialog.getActivity() != null) {
					deleteDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(deleteDialog).commitAllowingStateLoss();
				}
				
				
				getApplicationManager().getSelectedOrg();
				// Disables the tapped delete button so the same comment cannot be deleted twice;
				// getView enables it again when the row is bound.
				view.setEnabled(false);
				
				//Send the delete request
				DeleteCommentTask deleteCommentTask = new DeleteCommentTask(getActivity());
		    	// The task is started before removedIndex and removedComment are set.
		    	// onPostExecute is posted to the main thread, which is still running this
		    	// callback, so both fields are set before the task reads them.
		    	DeleteCommentTask.Args commentArgs = deleteCommentTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), commentKey);
		    	deleteCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentArgs);
		    	
		    	//Update the list
		    	List<BlogComment> comments = blog.getComments();
				BlogComment foundComment = null;
				for (BlogComment c : comments) {
					if (c.getCommentKey().equals(commentKey)) {
						foundComment = c;
						break;
					}
				}
				
				if (foundComment != null) {
					// For example, deleting the third comment stores index 2, and
					// DeleteCommentTask reinserts it there if the server call fails.
					deleteCommentTask.removedIndex = comments.indexOf(foundComment);
					deleteCommentTask.removedComment = foundComment;
					blog.getComments().remove(foundComment);
					// Lowers the count with the list so setUpView shows the empty-state text after
					// the last comment is deleted.
					blog.setCommentCount(blog.getCommentCount()-1);
				}
				
				adapter.notifyDataSetChanged();
				setUpView();
			}
			
			@Override
			public void onNegativeActionSelected() {
				YesNoDialog deleteDialog = (YesNoDialog)getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
				if(deleteDialog != null && deleteDialog.getActivity() != null) {
					deleteDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(deleteDialog).commitAllowingStateLoss();
				}
			}
		});
		
		deleteDialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
	}
	
	/**
	 * Binds each BlogComment to a row and shows edit and delete buttons only on the current user's
	 * comments.
	 */
	private class CommentsAdapter extends ArrayAdapter<BlogComment> {
		
		private int resource;
		
		public CommentsAdapter(Context context, int resource, ArrayList<BlogComment> data) {
			super(context, resource, data);
			this.resource = resource;
		}

		@Override
	    public boolean isEnabled(int position) {
	        // Rows cannot be selected; only the edit and delete buttons in a row respond to taps.
	        return false;
	    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BlogComment c = getItem(position);
			
			FrameLayout layout = null;
		    // New rows wrap the inflated layout in a FrameLayout, which is why a recycled
		    // convertView can be cast back to FrameLayout.
		    if (convertView == null) {
		    	layout = new FrameLayout(getContext());
		        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        vi.inflate(resource, layout, true);
		    } else {
		    	layout = (FrameLayout) convertView;
		    }
		    
		    TextView authorName = (TextView)layout.findViewById(R.id.authorName);
		    TextView date = (TextView)layout.findViewById(R.id.date);
		    RoundedImageView mPhotoImageView = (RoundedImageView)layout.findViewById(R.id.icon);
		    ImageButton editBtn = (ImageButton)layout.findViewById(R.id.edit);
		    ImageButton deleteBtn = (ImageButton)layout.findViewById(R.id.delete);
		    
		    TextView body = (TextView)layout.findViewById(R.id.body);
		    
		    authorName.setText(c.getAuthorDisplayName());

			// Converts the creation time to the device's default time zone, then formats it as
			// full month name, day and year, "at", and a 12-hour time with AM/PM.
			date.setText(c.getCreatedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a"));
			
			// The body may hold HTML; it is reduced to plain text and trimmed to drop the trailing
			// whitespace that Html.fromHtml adds.
			body.setText(Html.fromHtml(c.getCommentBody()).toString().trim());
			
			String imgUrl = c.getAuthorPictureUrl();
	    	// A null URL, an empty URL or the literal text "null" all mean no picture. The pending
	    	// Picasso request is cancelled so an earlier load for a recycled row cannot replace
	    	// the placeholder.
	    	if(imgUrl == null || imgUrl.length() <= 0 || imgUrl.equals("null")) {
	    		Picasso.with(BlogEntryCommentsFragment.this.getActivity()).cancelRequest(mPhotoImageView);
	    		mPhotoImageView.setImageResource(R.drawable.nophoto);
	    	} else {
	    		// Company pictures are shown whole in a rectangle; a person's picture is cropped
	    		// to fill an oval.
	    		if(c.isAuthorCompany()) {
        			mPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        			mPhotoImageView.setOval(false);
        		} else {
        			mPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        			mPhotoImageView.setOval(true);
        		}
        			
        		Picasso.with(BlogEntryCommentsFragment.this.getActivity())
            		.load(imgUrl)
            		.placeholder(R.drawable.nophoto)
            		.into(mPhotoImageView);
	    	}
			
			// Edit and delete appear when the comment is marked as created in this session, or
			// when its author key equals the self contact key stored for this tenant.
			if (c.getAuthorContactKey().equals(CONTACT_KEY_SELF) || c.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
				editBtn.setVisibility(View.VISIBLE);
				// The key goes in the tag so the click handler reads the comment that the recycled
				// button currently belongs to.
				editBtn.setTag(c.getCommentKey());
				
				editBtn.setColorFilter(getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
				editBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showCommentEditDialog(v.getTag().toString());
					}
				});
				
				deleteBtn.setVisibility(View.VISIBLE);
				// Enabled again here because a delete disables the button, and a recycled row
				// would otherwise keep that state.
				deleteBtn.setEnabled(true);
				deleteBtn.setTag(c.getCommentKey());
				deleteBtn.setColorFilter(getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						displayCommentDeleteConfirmation(v.getTag().toString(), v);
					}
				});
			} else {
				editBtn.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.GONE);
			}
		    
		    layout.setTag(c.getCommentKey());
		    
		    return layout;
		}	
	}
	
	/**
	 * Sends a create or edit request off the main thread, then updates the entry's comment list in
	 * place from the server's reply.
	 */
	public class AddCommentTask extends AsyncTask<AddCommentTask.Args, Void, NetworkResponse> {  
	    
	    private Context context = null;
	    /**
	     * Set in doInBackground and read in onPostExecute to choose between updating an existing
	     * comment and inserting a new one.
	     */
	    private boolean isEdit = false;

	    public AddCommentTask(Context context) {
	        this.context = context;
	    }
	    
	    protected class Args {
	        public String tenantCode;
	        public String blogKey;
	        public String commentBody;
	        public String commentKey;

	        public Args(String tenantCode, String blogKey, String commentBody, String commentKey) {
	            this.tenantCode = tenantCode;
	            this.blogKey = blogKey;
	            this.commentBody = commentBody;
	            this.commentKey = commentKey;
	        }
	    }
	    
	    protected NetworkResponse doInBackground(Args... args) {
	    	NetworkResponse extras;
	    	Args params = args[0];
	    	if(params.commentKey == null) {
	    		extras = NetworkManager.getInstance().createBlogComment(context, params.tenantCode, params.blogKey, params.commentBody);
	    	} else {
	    		isEdit = true;
	    		extras = NetworkManager.getInstance().editBlogComment(context, params.tenantCode, params.commentKey, params.commentBody);
	    	}

	        return extras;
	    }

	    @Override 
	    protected void onPostExecute(NetworkResponse extras) {
	        super.onPostExecute(extras);
	        
	        // If the fragment is no longer attached, the result is dropped without touching the
	        // list.
	        if(BlogEntryCommentsFragment.this.getActivity() == null) {
	            return;
	        }
	        
	        if(!extras.success) { 
	        	
	        	// An invalid-credentials message makes the host BaseActivity prompt for login; any
	        	// other failure is logged and shown as a toast.
	        	if (!extras.success && extras.message != null && extras.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
	    			if (getActivity() != null) {
						((BaseActivity) BlogEntryCommentsFragment.this.getActivity()).promptForLogin(BlogEntryCommentsFragment.this.getActivity());
					}
	    		} else {
	    			Log.e(TAG, "AddRelatedLinkTask failed: " + extras.message);
	    			Toast.makeText(BlogEntryCommentsFragment.this.getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
	    		}
	    		
	            return;
	        
	        } else {

	            try {
	            	
	            	//Update the list
	            	if (isEdit) {
	            		BlogComment receivedComment = (BlogComment)extras.data;
	            		
	            		// A reply with no comment key is treated as refusal: commenting is turned
	            		// off and the compose button hidden.
	            		if (receivedComment.getCommentKey() == null || receivedComment.getCommentKey().length() == 0) {
							commentsAndRelatedLinksAllowed = false;
							Toast.makeText(BlogEntryCommentsFragment.this.getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
							setUpFab();
	            		} else {
	            		
		            		List<BlogComment> comments = blog.getComments();
		            		
		            		// Every local comment with the returned key receives the server's
		            		// body, so the list shows the text as stored on the server.
		            		for (BlogComment c : comments) {
		            			if (c.getCommentKey().equals(receivedComment.getCommentKey())) {
		            				c.setCommentBody(receivedComment.getCommentBody());
		            			}
		            		}
		            		
		            		adapter.notifyDataSetChanged();
		            		setUpView();
		            	}
		            	
	            	} else {
	            		
	            		BlogComment receivedComment = (BlogComment)extras.data;
	            		
	            		if (receivedComment.getCommentKey() == null || receivedComment.getCommentKey().length() == 0) {
							commentsAndRelatedLinksAllowed = false;
							setUpFab();
	            		} else {
		            	
							// Marks the new comment as the user's own so its row shows edit and
							// delete straight away.
							receivedComment.setAuthorContactKey(CONTACT_KEY_SELF);
							
							// Inserted at position 0, so the new comment appears at the top of the
							// list.
							blog.getComments().add(0, receivedComment);
			            	blog.setCommentCount(blog.getCommentCount()+1);
							
			            	//Update the list
			            	adapter.notifyDataSetChanged();
			            	setUpView();
		            	}
	            	}
	            	
	            } catch(Exception e) {
	            	// Any exception while handling the reply, including data that is not a
	            	// BlogComment, is reported to the user as a failed add.
	            	Log.e(TAG, "Unable to parse server response: " + e.getMessage());
	            	Toast.makeText(BlogEntryCommentsFragment.this.getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
	            }

	        }
	    }

	        
	}
	
	/**
	 * Sends the delete request; the comment has already been removed locally, and this task
	 * restores it if the request fails.
	 */
	public class DeleteCommentTask extends AsyncTask<DeleteCommentTask.Args, Void, NetworkResponse> {
		
	    private Context context = null;
	    private String commentKey = "";
	    /**
	     * Set by the delete confirmation handler; stays null when the key was not found in the
	     * local list, and then nothing is restored.
	     */
	    private BlogComment removedComment = null;
	    private int removedIndex = 0;

	    public DeleteCommentTask(Context context) {
	        this.context = context;
	    }
	    
	    protected class Args {
	        public String tenantCode;
	        public String commentKey;
	        
	        

	        public Args(String tenantCode, String commentKey) {
	            this.tenantCode = tenantCode;
	            this.commentKey = commentKey;

	        }
	    }
	    
	    protected NetworkResponse doInBackground(Args... args) {
	    	NetworkResponse toReturn;
	    	Args params = args[0];
	    	commentKey = params.commentKey;
			
		    toReturn = NetworkManager.getInstance().deleteBlogComment(context, params.tenantCode, params.commentKey);
	        

	        return toReturn;
	    }

	    @Override 
	    protected void onPostExecute(NetworkResponse extras) {
	        super.onPostExecute(extras);
	        
	        if(BlogEntryCommentsFragment.this.getActivity() == null) {
	            return;
	        }
	        
	        	// On success nothing more is needed, because the comment was removed when the
	        	// delete was confirmed.
	        	if(extras.success) { 

	        	} else {

	        		// Only an invalid-credentials message prompts for login; other failures are
	        		// just logged.
	        		if (!extras.success && extras.message != null && extras.message.equals(getString(R.string.LoginMessageInvalidCredentials))) {
	        			if (getActivity() != null) {
							((BaseActivity) BlogEntryCommentsFragment.this.getActivity()).promptForLogin(BlogEntryCommentsFragment.this.getActivity());
						}
	        		} else {
	        			Log.e(TAG, "DeleteCommentTask failed: " + extras.message);
	        		}
	        		
	        		// The comment was removed locally when the delete was confirmed, so put it back.
	        		if (removedComment != null && blog != null && !blog.getComments().contains(removedComment)) {
	        			// The index is clamped because the list may have shrunk meanwhile. For
	        			// example, a removedIndex of 4 with only 2 comments left appends the
	        			// comment at position 2.
	        			blog.getComments().add(Math.min(removedIndex, blog.getComments().size()), removedComment);
	        			blog.setCommentCount(blog.getCommentCount()+1);
	        			adapter.notifyDataSetChanged();
	        			setUpView();
	        		}
	        		
	        	}

	    }
	}
	
	/**
	 * The blog's author may comment unless permission is "No Comments" or "No Comments Allowed".
	 * Otherwise commenting is denied when the entry belongs to a community (key neither empty nor
	 * all zeros) that the user has not joined, or when the permission is not an accepted one.
	 * Since && binds tighter than ||, either condition alone denies. For example, "Members Only"
	 * allows commenting only if isMember is true.
	 */
	private void updatePermissions() {
		
		//The author may comment as long as comments are not turned off
		if(!blog.getCommentPermission().equals("No Comments") &&
				!blog.getCommentPermission().equals("No Comments Allowed") &&
				blog.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
			
			commentsAndRelatedLinksAllowed = true;
			
		} else if (
					(blog.getCommunityKey() != null && blog.getCommunityKey().length() != 0 && 
					!blog.getCommunityKey().equals("00000000-0000-0000-0000-000000000000")) &&
					!userIsCommunityMember ||
					
					!(blog.getCommentPermission().equals("Public") || 
					blog.getCommentPermission().equals("Anyone") || 
					blog.getCommentPermission().equals("Authenticated Users Only") || 
					(blog.getCommentPermission().equals("Members Only") && isMember()) || 
					(blog.getCommentPermission().equals("Only My Contacts") && isInContacts(blog.getAuthorContactKey())))) {
			
			
			commentsAndRelatedLinksAllowed = false;
				
		} else {
			commentsAndRelatedLinksAllowed = true;
		}
		
		setUpFab();
	}
	
	private void setUpFab() {
		// The button is hidden rather than disabled, so a user who may not comment never sees it.
		if (commentsAndRelatedLinksAllowed) {
			fabCompose.setVisibility(View.VISIBLE);
		} else {
			fabCompose.setVisibility(View.GONE);
		}
	}
	
	private boolean isMember() {
		// Without an activity the stored preferences cannot be read, so the user is treated as a
		// non-member.
		if (getActivity() == null) {
			return false;
		}
		// Reads the membership flag stored for the selected organization's tenant.
		return PreferencesManager.getUserIsMember(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode());
	}
	
	/**
	 * Matches the author key against each contact's id; the first match returns true.
	 */
	private boolean isInContacts(String authorKey) {
		for (Person p : contacts) {
			String contactKey = p.getId();
			//Check for match
			if (contactKey.equals(authorKey)) {
				return true;
			}
		}
		
		return false;
	}
	
	private ArrayList<Person> getContacts() {
		// Returns null when detached or when the host activity has no contacts.
		if (getActivity() == null) {
			return null;
		}
		
		BlogEntryCommentsActivity activity = (BlogEntryCommentsActivity) getActivity();
		if (activity != null) {
			return activity.getContacts();
		}
		
		return null;
	}
	
}
