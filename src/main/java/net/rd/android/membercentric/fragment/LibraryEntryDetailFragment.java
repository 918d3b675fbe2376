/*
 * Shows one library document, chosen by index from the application manager, with its author
 * header, title, recommendation count, description, attachments, comments and related links, plus
 * favorite and recommend actions in the options menu. onCreateView binds the views and wires the
 * floating action buttons, and onResume calls setUpView, which reloads the document and rebuilds
 * every section. User actions open dialogs that start the inner AsyncTask subclasses on the thread
 * pool. Their onPostExecute runs on the main thread and updates the shared document field and the
 * layout, or asks the host activity to prompt for login when the server rejects the credentials.
 * FavoriteTask and RecommendTask also read the menu captured in onCreateOptionsMenu, so the
 * fragment, its views, the document and the menu all act as state shared with the tasks.
 */
package net.rd.android.membercentric.fragment;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.activity.BaseActivity;
import net.rd.android.membercentric.activity.UserProfileActivity;
import net.rd.android.membercentric.api.NetworkManager;
import net.rd.android.membercentric.api.NetworkResponse;
import net.rd.android.membercentric.api.PreferencesManager;
import net.rd.android.membercentric.dialog.YesNoDialog;
import net.rd.android.membercentric.dialog.YesNoDialogListener;
import net.rd.android.membercentric.model.Community;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.LibraryFile;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import net.rd.android.membercentric.model.Organization;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTimeZone;

/**
 * Reads the selected organization and the document through getApplicationManager() from
 * BaseFragment. The login prompts in the tasks cast the host activity to BaseActivity, so the
 * fragment must be hosted by one.
 */
public class LibraryEntryDetailFragment extends BaseFragment {
    private static final String TAG = "LibDetFrag";
    /**
     * Marker contact key that the add tasks put on newly created comments and links. The ownership
     * checks accept it as well as the stored self contact key, so the user's own new items show
     * edit and delete buttons at once.
     */
    private static final String CONTACT_KEY_SELF = "__SELF";

    /**
     * Loaded in setUpView and left null if the lookup fails. The tasks' onPostExecute and the
     * dialogs read this field, so they expect setUpView to have loaded it.
     */
    private LibraryDocument document = null;
    /**
     * Position handed to getLibraryDocument; it comes from the fragment arguments and defaults to
     * 0.
     */
    private int idx = 0;
    /**
     * Set to true in setUpView when one of the user's communities owns the document's library. It
     * controls whether the floating action menu and the recommend menu item are shown.
     */
    private boolean userIsCommunityMember = false;

    /**
     * Header views, filled in setUpView. The container's tag holds the author contact key that the
     * click handler reads.
     */
    private LinearLayout headerContainer;
    private RoundedImageView photo;
    private TextView authorName;
    private TextView date;

    /**
     * Description views. The container's tag holds the document key, which is used to build the
     * web URL opened on click.
     */
    private LinearLayout descriptionContainer;
    private TextView descriptionTitle;
    private TextView descriptionRecommendations;
    private TextView descriptionContent;

    /**
     * The outer attachments container is shown only when the document has attachments. The inner
     * one is emptied and refilled on every setUpView.
     */
    private LinearLayout attachmentsContainer;
    private LinearLayout attachmentsItemsContainer;

    /**
     * Each child of commentsItemsContainer is tagged with its comment key, which
     * updateCommentInLayout and removeCommentFromLayout match against.
     */
    private LinearLayout commentsContainer;
    private LinearLayout commentsItemsContainer;

    /**
     * Each child of relatedLinksItemsContainer carries two keyed tags, the link key and the link
     * URL, so the lookups and the click handler read different values from the same view.
     */
    private LinearLayout relatedLinksContainer;
    private LinearLayout relatedLinksItemsContainer;

    /**
     * The floating menu is visible only to community members. Its two buttons open the add comment
     * and add related link dialogs.
     */
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabAddComment;
    private FloatingActionButton fabAddRelated;

    /**
     * Captured in onCreateOptionsMenu. setUpMenu does nothing while it is null, and FavoriteTask
     * and RecommendTask read their items from it.
     */
    private Menu menu;

    /**
     * Stores the index in the arguments bundle under "idx" so it survives fragment recreation;
     * onCreate reads it back under the same key.
     */
    static LibraryEntryDetailFragment newInstance(int idx) {
        LibraryEntryDetailFragment fragment = new LibraryEntryDetailFragment();

        Bundle args = new Bundle();
        args.putInt("idx", idx);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is not invoked, and the favorite and recommend
        // items never appear.
        setHasOptionsMenu(true);
        Bundle args = this.getArguments();
        // A missing "idx" entry falls back to 0, the first document.
        idx = args.getInt("idx", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Organization org = getApplicationManager().getSelectedOrg();
        // Without an activity, an organization or a parent container, an empty placeholder view is
        // returned and none of the view fields below are bound.
        if (getActivity() == null || org == null || container == null) {
            return new View(getActivity());
        }

        // attachToRoot is false because the fragment manager attaches the returned root itself.
        View rootView = inflater.inflate(R.layout.library_entry_detail_activity, container, false);

        photo = (RoundedImageView) rootView.findViewById(R.id.photo);
        authorName = (TextView) rootView.findViewById(R.id.authorName);
        date = (TextView) rootView.findViewById(R.id.date);
        headerContainer = (LinearLayout) rootView.findViewById(R.id.headerContainer);

        descriptionContainer = (LinearLayout) rootView.findViewById(R.id.descriptionContainer);
        descriptionTitle = (TextView) rootView.findViewById(R.id.descriptionTitle);
        descriptionRecommendations = (TextView) rootView.findViewById(R.id.descriptionRecommendations);
        descriptionContent = (TextView) rootView.findViewById(R.id.descriptionContent);

        attachmentsContainer = (LinearLayout) rootView.findViewById(R.id.attachmentsContainer);
        attachmentsItemsContainer = (LinearLayout) rootView.findViewById(R.id.attachmentsItemsContainer);

        commentsContainer = (LinearLayout) rootView.findViewById(R.id.commentsContainer);
        commentsItemsContainer = (LinearLayout) rootView.findViewById(R.id.commentsItemsContainer);

        relatedLinksContainer = (LinearLayout) rootView.findViewById(R.id.relatedLinksContainer);
        relatedLinksItemsContainer = (LinearLayout) rootView.findViewById(R.id.relatedLinksItemsContainer);

        fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.fab);
        fabAddComment = (FloatingActionButton) rootView.findViewById(R.id.fabAddComment);
        fabAddRelated = (FloatingActionButton) rootView.findViewById(R.id.fabAddRelated);

        // The organization's highlight colour is the buttons' normal colour, and a darkened
        // version of it is their pressed colour.
        int color = org.getHlColor();
        int colorPressed = Tools.getDarkenedColor(color);

        fabAddComment.setColorNormal(org.getHlColor());
        fabAddComment.setColorPressed(colorPressed);
        fabAddComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null key opens the comment dialog in add mode. The menu is then collapsed so
                // it does not stay expanded behind the dialog.
                showCommentEditDialog(null);
                fabMenu.collapse();
            }
        });

        fabAddRelated.setColorNormal(org.getHlColor());
        fabAddRelated.setColorPressed(colorPressed);
        fabAddRelated.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the URL entry dialog; the link is only created after the user confirms and
                // the server responds.
                showRelatedLinkEditDialog();
                fabMenu.collapse();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the whole screen from the stored document on every resume, not only on first
        // creation.
        setUpView();
    }

    /**
     * Loads the document, works out membership, fills the header and description, and then clears
     * and rebuilds the attachment, comment and related link lists. A section whose list is null or
     * empty is hidden. RecommendTask also calls this after a successful request so the
     * recommendation label shows the new count.
     */
    @Override
    public void setUpView() {
        if (getActivity() == null) {
            return;
        }

        // When the index does not resolve to a document, a toast is shown and the views keep
        // whatever they showed before.
        document = getApplicationManager().getLibraryDocument(idx);
        if (document == null) {
            Toast.makeText(getActivity(), R.string.ErrorUnableToLoad, Toast.LENGTH_SHORT).show();
            return;
        }

        String libKey = document.getLibraryKey();
        // Compares the document's library key with each community's library key and stops at the
        // first match.
        for (Community community : getApplicationManager().getMyCommunities()) {
            if (community.getLibraryKey().equals(libKey)) {
                userIsCommunityMember = true;
                break;
            }
        }

        if (userIsCommunityMember) {
            fabMenu.setVisibility(View.VISIBLE);
        } else {
            fabMenu.setVisibility(View.GONE);
        }

        String pictureUrl = document.getAuthorPictureUrl();
        // The literal text "null" is treated as a missing URL, the same as a null reference.
        // Company authors get an uncropped, non-oval logo, and people get a cropped circle.
        if (pictureUrl != null && !pictureUrl.equals("null")) {
            if (document.isAuthorCompany()) {
                photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                photo.setOval(false);
            } else {
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photo.setOval(true);
            }

            // Picasso loads the image asynchronously and shows the nophoto drawable until the load
            // finishes.
            Picasso.with(getActivity()).load(pictureUrl).placeholder(R.drawable.nophoto).into(photo);
        } else {
            photo.setImageResource(R.drawable.nophoto);
        }

        authorName.setText(document.getAuthorDisplayName());
        // The posting time is shifted to the device's default zone and formatted with the full
        // month name, an unpadded day, a four-digit year, and a 12-hour time with an AM/PM marker.
        String dateString = document.getPostedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a");
        date.setText(dateString);
        // The contact key is kept in the view tag so the listener reads it from the clicked view
        // rather than from the document field.
        headerContainer.setTag(document.getAuthorContactKey());
        headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    String contactKey = v.getTag().toString();
                    // UserProfileActivity receives the key under the "ContactKey" extra.
                    intent.putExtra("ContactKey", contactKey);
                    startActivity(intent);
                }
            }
        });

        // The document key kept in the tag becomes the DocumentKey query parameter of the web page
        // URL.
        descriptionContainer.setTag(document.getDocumentKey());
        descriptionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Organization org = getApplicationManager().getSelectedOrg();
                    // Builds the document's web page URL from the tenant code and document key.
                    // ssoLinkForOrg then turns it into the URI that is opened. Any exception,
                    // including having no app that handles the view intent, is only logged.
                    String documentUrl = "http://" + org.getTenantCode() + ".connectedcommunity.org/browse/resources/viewdocument/?DocumentKey=" + v.getTag().toString();
                    Uri documentUri = Tools.ssoLinkForOrg(documentUrl, org, getContext());
                    Intent implicitIntent = new Intent(Intent.ACTION_VIEW, documentUri);
                    startActivity(implicitIntent);
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to open URL: " + ex.getMessage());
                }
            }
        });

        descriptionTitle.setText(document.getDocumentTitle());
        // The title is drawn in the organization's main colour, while the buttons use the
        // highlight colour.
        descriptionTitle.setTextColor(getApplicationManager().getSelectedOrg().getMainColor());

        // A count of exactly 1 uses the singular string. Every other count, including 0, replaces
        // "[n]" in the plural label, so a count of 3 puts "3" where "[n]" was.
        if (document.getRecommendationCount() == 1) {
            descriptionRecommendations.setText(getString(R.string.LibraryRecommendationsCountLabelOne));
        } else {
            String recommendationsCountText = getString(R.string.LibraryRecommendationsCountLabel).replace("[n]", String.valueOf(document.getRecommendationCount()));
            descriptionRecommendations.setText(recommendationsCountText);
        }

        // The description is HTML and is rendered through Tools.convertHtml. The view is hidden
        // when the description is null or empty.
        if (document.getDescription() != null && document.getDescription().length() > 0) {
            descriptionContent.setText(Tools.convertHtml(document.getDescription()));
            descriptionContent.setVisibility(View.VISIBLE);
        } else {
            descriptionContent.setVisibility(View.GONE);
        }

        // Same inflater for all attachment rows below.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (document.getAttachments() != null && document.getAttachments().size() > 0) {
            attachmentsContainer.setVisibility(View.VISIBLE);
            // The old rows are removed first, so repeated setUpView calls from onResume or
            // RecommendTask do not duplicate them.
            attachmentsItemsContainer.removeAllViews();

            List<LibraryFile> attachments = document.getAttachments();
            for (LibraryFile attachment : attachments) {
                // The parent is passed so the row gets its layout params, but attachToRoot is
                // false because addView at the end of the loop attaches it.
                LinearLayout attachmentItem = (LinearLayout) inflater.inflate(R.layout.library_entry_attachment, attachmentsItemsContainer, false);
                TextView title = (TextView) attachmentItem.findViewById(R.id.title);
                ImageView icon = (ImageView) attachmentItem.findViewById(R.id.icon);
                View separator = attachmentItem.findViewById(R.id.separator);

                title.setText(attachment.getFileName());
                Picasso.with(getActivity()).load(attachment.getIconUrl()).into(icon);

                attachmentItem.setFocusable(true);
                // The download URL kept in the tag is passed through ssoLinkForOrg when the row is
                // clicked.
                attachmentItem.setTag(attachment.getDownloadUrl());
                attachmentItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Organization org = getApplicationManager().getSelectedOrg();
                            Uri documentUri = Tools.ssoLinkForOrg(v.getTag().toString(), org, getContext());
                            Intent implicitIntent = new Intent(Intent.ACTION_VIEW, documentUri);
                            startActivity(implicitIntent);
                        } catch (Exception ex) {
                            Log.e(TAG, "Unable to open attachment: " + ex.getMessage());
                            ex.getMessage();
                        }
                    }
                });

                // Hides the divider under the final row. The check uses equals, so an earlier
                // attachment equal to the last one also loses its divider.
                if (attachment.equals(attachments.get(attachments.size() - 1))) { // The last item
                    separator.setVisibility(View.GONE);
                }

                attachmentsItemsContainer.addView(attachmentItem);
            }
        } else {
            attachmentsContainer.setVisibility(View.GONE);
        }

        // A non-empty list empties the rows and rebuilds them in list order through
        // addCommentsToLayout.
        if (document.getComments() != null && document.getComments().size() > 0) {
            commentsContainer.setVisibility(View.VISIBLE);
            commentsItemsContainer.removeAllViews();
            addCommentsToLayout(document.getComments());
        } else {
            commentsContainer.setVisibility(View.GONE);
        }

        // Related links follow the same rule: hidden when null or empty, otherwise rebuilt from
        // scratch.
        if (document.getRelatedLinks() != null && document.getRelatedLinks().size() > 0) {
            relatedLinksContainer.setVisibility(View.VISIBLE);
            relatedLinksItemsContainer.removeAllViews();
            addRelatedLinksToLayout(document.getRelatedLinks());
        } else {
            relatedLinksContainer.setVisibility(View.GONE);
        }
    }

    // *** Comments ***

    private void createOrUpdateComment(final String commentBody, final String commentKey) {
        // A null commentKey means create and any other value means edit. Both cases go through
        // AddCommentTask, and the layout changes only after the server answers.
        if (getActivity() == null) {
            Log.v(TAG, "getActivity() was null");
            return;
        }

        AddCommentTask addCommentTask = new AddCommentTask(getActivity());
        // Args is an inner class of the task, so it has to be created through a task instance. The
        // tenant code comes from the selected organization and the document key from the loaded
        // document.
        AddCommentTask.Args addCommentArgs = Objects.requireNonNull(addCommentTask).new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), commentBody, commentKey);
        // THREAD_POOL_EXECUTOR lets this request run alongside the fragment's other tasks instead
        // of waiting on AsyncTask's serial executor.
        addCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addCommentArgs);
    }

    /**
     * Builds one row per comment and appends it. setUpView passes the full list, and
     * AddCommentTask passes a one-element list holding a newly created comment.
     */
    private void addCommentsToLayout(List<LibraryComment> comments) {
        if (getActivity() == null || comments == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (LibraryComment comment : comments) {
            LinearLayout commentItem = (LinearLayout) inflater.inflate(R.layout.library_entry_comment, commentsItemsContainer, false);
            TextView authorName = (TextView) commentItem.findViewById(R.id.authorName);
            TextView date = (TextView) commentItem.findViewById(R.id.date);
            RoundedImageView photo = (RoundedImageView) commentItem.findViewById(R.id.icon);
            ImageButton edit = (ImageButton) commentItem.findViewById(R.id.edit);
            ImageButton delete = (ImageButton) commentItem.findViewById(R.id.delete);
            TextView body = (TextView) commentItem.findViewById(R.id.body);
            View separator = commentItem.findViewById(R.id.separator);

            authorName.setText(comment.getAuthorDisplayName());
            String dateString = comment.getCreatedOn().withZone(DateTimeZone.getDefault()).toString("MMMM d, yyyy 'at' h:mm a");
            date.setText(dateString);
            // Comment bodies are HTML, rendered through Tools.convertHtml as the description is.
            body.setText(Tools.convertHtml(comment.getCommentBody()));

            String pictureUrl = comment.getAuthorPictureUrl();
            // Unlike the header check, an empty string also counts as a missing picture here.
            if (pictureUrl != null && pictureUrl.length() > 0 && !pictureUrl.equals("null")) {
                if (comment.isAuthorCompany()) {
                    photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    photo.setOval(false);
                } else {
                    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    photo.setOval(true);
                }

                Picasso.with(getActivity()).load(pictureUrl).placeholder(R.drawable.nophoto).into(photo);
            } else {
                photo.setImageResource(R.drawable.nophoto);
            }

            // The row tag holds the comment key, which updateCommentInLayout and
            // removeCommentFromLayout compare against.
            commentItem.setTag(comment.getCommentKey());
            commentItem.setFocusable(true);

            // A comment counts as the user's own when its author key is the self marker or equals
            // the self contact key stored for this tenant. Only such rows show edit and delete
            // buttons, tinted with the highlight colour.
            if (comment.getAuthorContactKey().equals(CONTACT_KEY_SELF) || comment.getAuthorContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
                edit.setVisibility(View.VISIBLE);
                edit.setTag(comment.getCommentKey());
                edit.setColorFilter(getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
                edit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The key is read back from the button's tag, so the dialog opens
                        // pre-filled with that comment's body.
                        showCommentEditDialog(v.getTag().toString());
                    }
                });

                delete.setVisibility(View.VISIBLE);
                delete.setTag(comment.getCommentKey());
                delete.setColorFilter(getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
                delete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The button view is passed along so it can be disabled once the deletion
                        // is confirmed.
                        displayCommentDeleteConfirmation(v.getTag().toString(), v);
                    }
                });
            } else {
                edit.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }

            // Hides the divider under the last row; the match is by equals, as it is for
            // attachments.
            if (comment.equals(comments.get(comments.size() - 1))) {
                separator.setVisibility(View.GONE);
            }

            // A one-element list whose author is the self marker, which is the form AddCommentTask
            // passes for a new comment, is inserted at the top with an animation. This matches its
            // index 0 in the document's list. Every other row is appended without animation.
            if (comments.size() == 1 && comments.get(0).getAuthorContactKey().equals(CONTACT_KEY_SELF)) {
                enableTransitions(commentsItemsContainer);
                commentsItemsContainer.addView(commentItem, 0);
            } else {
                disableTransitions(commentsItemsContainer);
                commentsItemsContainer.addView(commentItem);
            }
        }

        // Requests a redraw once all rows are in place.
        commentsItemsContainer.invalidate();
    }

    /**
     * Replaces the body of the first row whose tag equals the key, animating the size change. When
     * no row matches, nothing changes.
     */
    private void updateCommentInLayout(String commentKey, String updatedBody) {
        enableTransitions(commentsItemsContainer);

        final int count = commentsItemsContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View commentItem = commentsItemsContainer.getChildAt(i);
            if (commentItem.getTag().toString().equals(commentKey)) {
                TextView body = (TextView) commentItem.findViewById(R.id.body);
                body.setText(Tools.convertHtml(updatedBody));
                break;
            }
        }
    }

    /**
     * With a null key the dialog opens empty in add mode. With a key, the body of the matching
     * comment in the document is pre-filled; if none matches, the field stays empty but OK still
     * edits that key. The text is passed on without any check for emptiness.
     */
    private void showCommentEditDialog(final String commentKey) {
        String commentBody = null;

        if (commentKey != null) { // Edit mode
            for (LibraryComment comment : document.getComments()) {
                if (comment.getCommentKey() != null && comment.getCommentKey().equals(commentKey)) {
                    commentBody = comment.getCommentBody();
                    break;
                }
            }
        }

        final EditText input = new EditText(getActivity());
        // Multi-line sentence-capitalised text with auto-correct, so comments can span several
        // lines.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        if (commentBody != null) {
            input.setText(commentBody);
            // Puts the cursor after the existing text so the user can keep typing.
            input.setSelection(input.getText().length());
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DialogMessageCommentAddTitle)
                .setMessage(R.string.DialogMessageCommentAdd)
                .setView(input)
                .setPositiveButton(R.string.DialogMessageCommentAddOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        createOrUpdateComment(input.getText().toString(), commentKey);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Shows a YesNoDialog under the tag "YesNoDialog". Both answers look it up by that tag and
     * remove it with commitAllowingStateLoss, which, unlike commit, does not throw after the
     * activity has saved its state. On yes, the button is disabled, DeleteCommentTask starts, and
     * the row is removed immediately.
     */
    private void displayCommentDeleteConfirmation(final String commentKey, final View v) {
        YesNoDialog yesNoDialog = YesNoDialog.newInstance(getActivity(), 0, getString(R.string.DialogMessageCommentDeleteTitle), getString(R.string.DialogMessageCommentDelete), getString(android.R.string.yes), getString(android.R.string.no));
        yesNoDialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                YesNoDialog yesNoDialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (yesNoDialog != null && yesNoDialog.getActivity() != null) {
                    yesNoDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(yesNoDialog).commitAllowingStateLoss();
                }

                getApplicationManager().getSelectedOrg();
                // Disabling the button stops a second tap from starting another delete for the
                // same comment.
                v.setEnabled(false);

                DeleteCommentTask deleteCommentTask = new DeleteCommentTask(getActivity());
                DeleteCommentTask.Args deleteCommentArgs = deleteCommentTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), commentKey);
                deleteCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteCommentArgs);
                // The row disappears before the server answers. The document's list loses the
                // comment only on success, so after a failed delete it comes back on the next
                // setUpView.
                removeCommentFromLayout(commentKey);
            }

            @Override
            public void onNegativeActionSelected() {
                YesNoDialog yesNoDialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (yesNoDialog != null && yesNoDialog.getActivity() != null) {
                    yesNoDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(yesNoDialog).commitAllowingStateLoss();
                }
            }
        });

        yesNoDialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * Removes the first row whose tag equals the key, animating the removal. An unknown key
     * changes nothing.
     */
    private void removeCommentFromLayout(String commentKey) {
        enableTransitions(commentsItemsContainer);

        final int count = commentsItemsContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View commentItem = commentsItemsContainer.getChildAt(i);
            if (commentItem.getTag().toString().equals(commentKey)) {
                // The break is required because removing a child shifts later indices, and the
                // count captured before the loop would then run past the last child.
                commentsItemsContainer.removeViewAt(i);
                break;
            }
        }
    }

    // *** Related Links ***

    private void createRelatedLink(String url) {
        if (getActivity() == null || url == null) {
            return;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        AddRelatedLinkTask addRelatedLinkTask = new AddRelatedLinkTask(getActivity());
        // Created through the task instance because Args is an inner class, as with the comment
        // tasks.
        AddRelatedLinkTask.Args addRelatedLinkArgs = addRelatedLinkTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), url);
        addRelatedLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addRelatedLinkArgs);
    }

    /**
     * Builds and appends one row per link. setUpView passes the full list, and AddRelatedLinkTask
     * passes a one-element list holding the newly created link.
     */
    private void addRelatedLinksToLayout(List<LibraryRelatedLink> relatedLinks) {
        if (getActivity() == null || relatedLinks == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (LibraryRelatedLink relatedLink : relatedLinks) {
            LinearLayout relatedLinkItem = (LinearLayout) inflater.inflate(R.layout.library_entry_relatedlink, relatedLinksItemsContainer, false);
            TextView label = (TextView) relatedLinkItem.findViewById(R.id.label);
            ImageButton delete = (ImageButton) relatedLinkItem.findViewById(R.id.delete);
            View separator = relatedLinkItem.findViewById(R.id.separator);

            label.setText(relatedLink.getUrl());

            relatedLinkItem.setFocusable(true);
            // Keyed tags let the link key and the URL live on the same view without one
            // overwriting the other. removeRelatedLinkFromLayout reads the key tag and the click
            // handler reads the URL tag.
            relatedLinkItem.setTag(R.id.relatedLinkKey, relatedLink.getRelatedLinkKey());
            relatedLinkItem.setTag(R.id.relatedLinkUrl, relatedLink.getUrl());

            delete.setColorFilter(getApplicationManager().getSelectedOrg().getHlColor(), PorterDuff.Mode.SRC_ATOP);
            // Uses the same ownership rule as comments: the self marker or the stored self contact
            // key for the tenant. Only the creator sees the delete button.
            if (relatedLink.getCreatedByContactKey().equals(CONTACT_KEY_SELF) || relatedLink.getCreatedByContactKey().equals(PreferencesManager.getSelfContactKey(getActivity(), getApplicationManager().getSelectedOrg().getTenantCode()))) {
                delete.setVisibility(View.VISIBLE);
                delete.setTag(relatedLink.getRelatedLinkKey());
                delete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // The delete button's own tag also holds the link key, so the handler does
                        // not need the row's keyed tags.
                        final String relatedLinkKey = v.getTag().toString();
                        displayRelatedLinkDeleteConfirmation(relatedLinkKey, v);
                    }
                });
            } else {
                delete.setVisibility(View.GONE);
            }

            relatedLinkItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Organization org = getApplicationManager().getSelectedOrg();
                        // The stored URL goes through ssoLinkForOrg before it is opened. Any
                        // failure, including having no app for the intent, is only logged, with a
                        // stack trace when the exception has no message.
                        Uri documentUri = Tools.ssoLinkForOrg(v.getTag(R.id.relatedLinkUrl).toString(), org, getContext());
                        Intent implicitIntent = new Intent(Intent.ACTION_VIEW, documentUri);
                        startActivity(implicitIntent);
                    } catch (Exception ex) {
                        Log.e(TAG, "Unable to open related link: " + ex.getMessage());
                        if (ex.getMessage() == null) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

            // Hides the divider under the last row, matched by equals.
            if (relatedLink.equals(relatedLinks.get(relatedLinks.size() - 1))) {
                separator.setVisibility(View.GONE);
            }

            // Only the one-element, self-created form passed in for a new link animates. The row
            // is still appended at the end, while the document list holds it at index 0, so its
            // place on screen differs from the list order until the next setUpView.
            if (relatedLinks.size() == 1 && relatedLinks.get(0).getCreatedByContactKey().equals(CONTACT_KEY_SELF)) {
                enableTransitions(relatedLinksItemsContainer);
            } else {
                disableTransitions(relatedLinksItemsContainer);
            }

            relatedLinksItemsContainer.addView(relatedLinkItem);
        }

        relatedLinksItemsContainer.invalidate();
    }

    private void showRelatedLinkEditDialog() {
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setText("http://");
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.DialogMessageRelatedLinkAddTitle)
                .setMessage(R.string.DialogMessageRelatedLinkAdd)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        createRelatedLink(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Uses the same confirmation flow as comments. Both answers remove the dialog found by its
     * tag, and yes disables the button, starts DeleteRelatedLinkTask and removes the row right
     * away, without waiting for the server.
     */
    private void displayRelatedLinkDeleteConfirmation(final String relatedLinkKey, final View v) {
        YesNoDialog yesNoDialog = YesNoDialog.newInstance(getActivity(), 0, getString(R.string.DialogMessageRelatedLinkDeleteTitle), getString(R.string.DialogMessageRelatedLinkDelete), getString(android.R.string.yes), getString(android.R.string.no));
        yesNoDialog.setYesNoDialogListener(new YesNoDialogListener() {
            @Override
            public void onPositiveActionSelected() {
                YesNoDialog yesNoDialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (yesNoDialog != null && yesNoDialog.getActivity() != null) {
                    yesNoDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(yesNoDialog).commitAllowingStateLoss();
                }

                getApplicationManager().getSelectedOrg();
                v.setEnabled(false);

                DeleteRelatedLinkTask deleteRelatedLinkTask = new DeleteRelatedLinkTask(getActivity());
                DeleteRelatedLinkTask.Args deleteRelatedLinkArgs = deleteRelatedLinkTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), relatedLinkKey);
                deleteRelatedLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteRelatedLinkArgs);
                // As with comments, the row goes now, but the document's list changes only when
                // the server reports success.
                removeRelatedLinkFromLayout(relatedLinkKey);
            }

            @Override
            public void onNegativeActionSelected() {
                YesNoDialog yesNoDialog = (YesNoDialog) getActivity().getSupportFragmentManager().findFragmentByTag("YesNoDialog");
                if (yesNoDialog != null && yesNoDialog.getActivity() != null) {
                    yesNoDialog.getActivity().getSupportFragmentManager().beginTransaction().remove(yesNoDialog).commitAllowingStateLoss();
                }
            }
        });

        yesNoDialog.show(getActivity().getSupportFragmentManager(), "YesNoDialog");
    }

    /**
     * The annotation only silences the IDE inspection about the parameter. A null key returns
     * early, and each child is null-checked and must have a key tag before it is compared.
     */
    @SuppressWarnings("SameParameterValue")
    private void removeRelatedLinkFromLayout(String relatedLinkKey) {
        if (relatedLinkKey == null) {
            return;
        }

        enableTransitions(relatedLinksItemsContainer);

        final int count = relatedLinksItemsContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View relatedLinkItem = relatedLinksItemsContainer.getChildAt(i);
            if (relatedLinkItem != null && relatedLinkItem.getTag(R.id.relatedLinkKey) != null && relatedLinkItem.getTag(R.id.relatedLinkKey).toString().equals(relatedLinkKey)) {
                // The loop breaks after one removal because the indices shift and the count
                // captured before the loop is stale.
                relatedLinksItemsContainer.removeViewAt(i);
                break;
            }
        }
    }

    // *** Menu ***

    private void setUpMenu() {
        // Does nothing until onCreateOptionsMenu has stored the menu. The titles set here matter,
        // because onOptionsItemSelected decides which action to take by comparing an item's
        // current title with these strings.
        if (menu == null) {
            return;
        }

        MenuItem favoriteItem = menu.findItem(R.id.favorite);
        if (favoriteItem != null) {
            // While the document is not loaded yet, the item shows the not-favorite state.
            if (document != null && document.isFavorite()) {
                favoriteItem.setIcon(R.drawable.ic_action_favorite_on);
                favoriteItem.setTitle(getString(R.string.MenuItemUnfavorite));
            } else {
                favoriteItem.setIcon(R.drawable.ic_action_favorite_off);
                favoriteItem.setTitle(getString(R.string.MenuItemFavorite));
            }
        }

        MenuItem recommendItem = menu.findItem(R.id.recommend);
        if (recommendItem != null) {
            // Non-members never see the recommend item, which matches hiding the floating menu in
            // setUpView.
            if (userIsCommunityMember) {
                recommendItem.setVisible(true);

                if (document != null && document.isRecommended()) {
                    recommendItem.setIcon(R.drawable.ic_action_recommend_up);
                    recommendItem.setTitle(getString(R.string.MenuItemUnrecommend));
                } else {
                    recommendItem.setIcon(R.drawable.ic_action_recommend_up_off);
                    recommendItem.setTitle(getString(R.string.MenuItemRecommend));
                }
            } else {
                recommendItem.setVisible(false);
            }
        }
    }

    // *** More Utilities ***

    private void enableTransitions(ViewGroup viewGroup) {
        // A fresh LayoutTransition animates later child additions and removals in this group.
        LayoutTransition layoutTransition = new LayoutTransition();
        viewGroup.setLayoutTransition(layoutTransition);
    }

    /**
     * Removing the transition makes bulk rebuilds appear without animating each row.
     */
    private void disableTransitions(ViewGroup viewGroup) {
        viewGroup.setLayoutTransition(null);
    }

    /**
     * The menu is stored before setUpMenu runs, since setUpMenu returns early on a null menu. If
     * the document is not loaded yet, the favorite item shows its off state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.library_entry_detail, menu);
        this.menu = menu;
        setUpMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an activity or a document, the tap is passed to the superclass.
        if (getActivity() == null || document == null) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.favorite) {
            // The direction comes from the item's current title. The "Favorite" title sends an
            // add, with false as the unfavorite flag, and the "Unfavorite" title sends a removal.
            // The flag, title and icon flip immediately. FavoriteTask only re-enables the item and
            // leaves them as set here whatever the server answers.
            if (item.getTitle().equals(getString(R.string.MenuItemFavorite))) {
                FavoriteTask favoriteTask = new FavoriteTask(getActivity());
                FavoriteTask.Args favoriteArgs = favoriteTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(),document.getDocumentKey(), false);
                favoriteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favoriteArgs);
                this.document.setFavorite(true);
                item.setTitle(getString(R.string.MenuItemUnfavorite));
                item.setIcon(R.drawable.ic_action_favorite_on);
            } else if (item.getTitle().equals(getString(R.string.MenuItemUnfavorite))) {
                FavoriteTask favoriteTask = new FavoriteTask(getActivity());
                FavoriteTask.Args favoriteArgs = favoriteTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(),document.getDocumentKey(), true);
                favoriteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, favoriteArgs);
                this.document.setFavorite(false);
                item.setTitle(getString(R.string.MenuItemFavorite));
                item.setIcon(R.drawable.ic_action_favorite_off);
            } else {
                Log.e(TAG, "Menu item was in an unknown state, aborting");
            }
            // Returning true consumes the tap even when the title matched neither string.
            return true;
        } else if (item.getItemId() == R.id.recommend) {
            // This is the same title-driven toggle as favorites. The recommendation count is only
            // adjusted in RecommendTask.onPostExecute after the server confirms, and a refused
            // request puts the flag and the item back.
            if (item.getTitle().equals(getString(R.string.MenuItemRecommend))) {
                RecommendTask recommendTask = new RecommendTask(getActivity());
                // Here false means add a recommendation. The document flag and the item flip
                // before the request finishes.
                RecommendTask.Args recommendArgs = recommendTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), false);
                recommendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recommendArgs);
                this.document.setRecommended(true);
                item.setTitle(getString(R.string.MenuItemUnrecommend));
                item.setIcon(R.drawable.ic_action_recommend_up);
            } else if (item.getTitle().equals(getString(R.string.MenuItemUnrecommend))) {
                RecommendTask recommendTask = new RecommendTask(getActivity());
                RecommendTask.Args recommendArgs = recommendTask.new Args(getApplicationManager().getSelectedOrg().getTenantCode(), document.getDocumentKey(), true);
                recommendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recommendArgs);
                this.document.setRecommended(false);
                item.setTitle(getString(R.string.MenuItemRecommend));
                item.setIcon(R.drawable.ic_action_recommend_up_off);
            } else {
                Log.e(TAG, "Menu item was in an unknown state, aborting");
            }
            return true;
        }

        // Other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // *** Network Tasks ***

    public class AddCommentTask extends AsyncTask<AddCommentTask.Args, Void, NetworkResponse> {
        /**
         * Handles both creating and editing a comment. doInBackground sets isEdit on the worker
         * thread, and onPostExecute reads it on the main thread, which AsyncTask guarantees
         * happens afterwards. The context is the activity captured when the task was built.
         */
        private Context context;
        private boolean isEdit = false;

        public AddCommentTask(Context context) {
            this.context = context;
        }

        /**
         * Inner, non-static class, so instances are created through a task instance with task.new
         * Args.
         */
        protected class Args {
            public String tenantCode;
            public String documentKey;
            public String commentBody;
            public String commentKey;

            public Args(String tenantCode, String documentKey, String commentBody, String commentKey) {
                this.tenantCode = tenantCode;
                this.documentKey = documentKey;
                this.commentBody = commentBody;
                this.commentKey = commentKey;
            }
        }

        protected NetworkResponse doInBackground(Args... params) {
            Args arg = params[0];
            // A null key creates a comment on the document. Otherwise the existing comment is
            // edited by its key, and the document key is not used.
            if (arg.commentKey == null) {
                return NetworkManager.getInstance().createLibraryComment(context, arg.tenantCode, arg.documentKey, arg.commentBody);
            } else {
                isEdit = true;
                return NetworkManager.getInstance().editLibraryComment(context, arg.tenantCode, arg.commentKey, arg.commentBody);
            }
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            // When the fragment has been detached, the result is dropped without touching any
            // views.
            if (getActivity() == null) {
                return;
            }

            // On an edit, the body is updated in the document and in the matching row. On a
            // create, the comment is marked as the user's own, put at the head of the document's
            // list and shown at the top of the section. Parse errors end in the failure toast.
            if (response.success) {
                try {
                    if (isEdit) {
                        // response.data is cast directly. A value of another type, or a null,
                        // throws and is handled by the catch below.
                        LibraryComment comment = (LibraryComment) response.data;
                        // The loop does not stop at the first match, so every comment with that
                        // key gets the new body.
                        for (LibraryComment c : document.getComments()) {
                            if (c.getCommentKey().equals(comment.getCommentKey())) {
                                c.setCommentBody(comment.getCommentBody());
                            }
                        }

                        updateCommentInLayout(comment.getCommentKey(), comment.getCommentBody());
                    } else {
                        LibraryComment comment = (LibraryComment) response.data;
                        // The self marker makes the new row show edit and delete, and it sends
                        // addCommentsToLayout down its insert-at-top path.
                        comment.setAuthorContactKey(CONTACT_KEY_SELF);
                        List<LibraryComment> commentList = new ArrayList<>();
                        commentList.add(comment);
                        // A null comments list throws here and ends in the catch block's failure
                        // toast.
                        document.getComments().add(0, comment);
                        // The section is hidden while the document has no comments.
                        commentsContainer.setVisibility(View.VISIBLE);
                        addCommentsToLayout(commentList);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to parse server response: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                // Credentials were rejected, display the login dialog.
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "AddRelatedLinkTask failed: " + response.message);
                Toast.makeText(getActivity(), R.string.ErrorFailedToAddComment, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes a comment by key. The key is copied to a field in doInBackground so onPostExecute
     * can remove the first matching comment from the document's list on success. The row has
     * already been removed by the confirmation handler, and a failure is only logged.
     */
    public class DeleteCommentTask extends AsyncTask<DeleteCommentTask.Args, Void, NetworkResponse> {
        private Context context;
        private String commentKey = "";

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

        /**
         * Only the first Args entry is used.
         */
        protected NetworkResponse doInBackground(Args... params) {
            Args arg = params[0];
            commentKey = arg.commentKey;
            return NetworkManager.getInstance().deleteLibraryComment(context, arg.tenantCode, arg.commentKey);
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) {
                return;
            }

            // Removing the comment from the list keeps a later setUpView from bringing the deleted
            // row back.
            if (response.success) {
                List<LibraryComment> commentsList = document.getComments();
                LibraryComment commentToDelete = null;
                for (LibraryComment comment : commentsList) {
                    if (comment.getCommentKey().equals(this.commentKey)) {
                        commentToDelete = comment;
                        break;
                    }
                }
                if (commentToDelete != null) {
                    document.getComments().remove(commentToDelete);
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                // Credentials were rejected, display the login dialog.
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "DeleteCommentTask failed: " + response.message);
            }
        }
    }

    /**
     * Posts a new related link for the document. On success, the returned link is marked as the
     * user's own, put at the head of the document's list, the section is made visible, and a
     * single row is appended. A parse error or a failure shows a toast.
     */
    public class AddRelatedLinkTask extends AsyncTask<AddRelatedLinkTask.Args, Void, NetworkResponse> {
        private Context context;

        public AddRelatedLinkTask(Context context) {
            this.context = context;
        }

        protected class Args {
            public String tenantCode;
            public String documentKey;
            public String linkUrl;

            public Args(String tenantCode, String documentKey, String linkUrl) {
                this.tenantCode = tenantCode;
                this.documentKey = documentKey;
                this.linkUrl = linkUrl;
            }
        }

        protected NetworkResponse doInBackground(Args... params) {
            Args arg = params[0];
            return NetworkManager.getInstance().createLibraryRelatedLink(context, arg.tenantCode, arg.documentKey, arg.linkUrl);
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) {
                return;
            }

            if (response.success) {
                try {
                    // A null value or one of another type in response.data throws and lands in the
                    // catch below.
                    LibraryRelatedLink relatedLink = (LibraryRelatedLink) response.data;
                    // The self marker makes the delete button visible on the new row and selects
                    // the animated path in addRelatedLinksToLayout.
                    relatedLink.setCreatedByContactKey(CONTACT_KEY_SELF);
                    List<LibraryRelatedLink> relatedLinkList = new ArrayList<>();
                    relatedLinkList.add(relatedLink);
                    document.getRelatedLinks().add(0, relatedLink);
                    // The section is hidden while the document has no links, so it has to be shown
                    // before the first row is added.
                    relatedLinksContainer.setVisibility(View.VISIBLE);
                    addRelatedLinksToLayout(relatedLinkList);
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to parse server response: " + ex.getMessage());
                    if (ex.getMessage() == null) {
                        ex.printStackTrace();
                    }
                    Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                // Credentials were rejected, display the login dialog.
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "AddRelatedLinkTask failed: " + response.message);
                Toast.makeText(getActivity(), R.string.ErrorFailedToAddRelatedLink, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes a related link by key. The key is copied to a field during doInBackground and used
     * on success to drop the first matching link from the document's list. The row has already
     * been removed, and a failure is only logged.
     */
    public class DeleteRelatedLinkTask extends AsyncTask<DeleteRelatedLinkTask.Args, Void, NetworkResponse> {
        private Context context;
        private String relatedLinkKey = "";

        public DeleteRelatedLinkTask(Context context) {
            this.context = context;
        }

        protected class Args {
            public String tenantCode;
            public String relatedLinkKey;

            public Args(String tenantCode, String relatedLinkKey) {
                this.tenantCode = tenantCode;
                this.relatedLinkKey = relatedLinkKey;
            }
        }

        protected NetworkResponse doInBackground(Args... params) {
            Args arg = params[0];
            relatedLinkKey = arg.relatedLinkKey;
            return NetworkManager.getInstance().deleteLibraryRelatedLink(context, arg.tenantCode, arg.relatedLinkKey);
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) {
                return;
            }

            // Keeps the document in step with the layout, so setUpView does not rebuild the
            // deleted row.
            if (response.success) {
                List<LibraryRelatedLink> relatedLinks = document.getRelatedLinks();
                LibraryRelatedLink relatedLinkToDelete = null;
                for (LibraryRelatedLink relatedLink : relatedLinks) {
                    if (relatedLink.getRelatedLinkKey().equals(this.relatedLinkKey)) {
                        relatedLinkToDelete = relatedLink;
                        break;
                    }
                }
                if (relatedLinkToDelete != null) {
                    document.getRelatedLinks().remove(relatedLinkToDelete);
                }
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                // Credentials were rejected, display the login dialog.
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "DeleteRelatedLinkTask failed: " + response.message);
            }
        }
    }

    /**
     * Adds or removes the document from favorites, depending on isUnfavorite. The menu and the
     * document flag were already flipped by onOptionsItemSelected, so on success nothing more
     * happens here.
     */
    public class FavoriteTask extends AsyncTask<FavoriteTask.Args, Void, NetworkResponse> {
        private Context context;

        public FavoriteTask(Context context) {
            this.context = context;
        }

        protected class Args {
            public String tenantCode;
            public String documentKey;
            public boolean isUnfavorite;

            public Args(String tenantCode, String documentKey, boolean isUnfavorite) {
                this.tenantCode = tenantCode;
                this.documentKey = documentKey;
                this.isUnfavorite = isUnfavorite;
            }
        }

        protected NetworkResponse doInBackground(Args... params) {
            Args arg = params[0];
            // true calls the removal endpoint and false calls the add endpoint.
            if (arg.isUnfavorite) {
                return NetworkManager.getInstance().removeLibraryDocumentFromFavorites(context, arg.tenantCode, arg.documentKey);
            } else {
                return NetworkManager.getInstance().addLibraryDocumentToFavorites(context, arg.tenantCode, arg.documentKey);
            }
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) {
                return;
            }

            // The menu was stored in onCreateOptionsMenu before the favorite item could be tapped,
            // so it is set by the time this runs.
            MenuItem item = menu.findItem(R.id.favorite);
            if (item != null) {
                item.setEnabled(true);
            }

            if (response.success) {
                return;
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                // Credentials were rejected, display the login dialog.
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "FavoriteTask failed: " + response.message);
            }
        }
    }

    /**
     * Adds or removes a recommendation. isUnrecommend is copied to a field in doInBackground so
     * onPostExecute knows which request ran. On success the count is adjusted and the screen
     * rebuilt. On failure the flag is restored and the menu redrawn.
     */
    public class RecommendTask extends AsyncTask<RecommendTask.Args, Void, NetworkResponse> {
        private Context context;
        private boolean isUnrecommend = false;

        public RecommendTask(Context context) {
            this.context = context;
        }

        protected class Args {
            public String tenantCode;
            public String documentKey;
            public boolean isUnrecommend;

            public Args(String tenantCode, String documentKey, boolean isUnrecommend) {
                this.tenantCode = tenantCode;
                this.documentKey = documentKey;
                this.isUnrecommend = isUnrecommend;
            }
        }

        protected NetworkResponse doInBackground(Args... params) {
            Args arg = params[0];
            isUnrecommend = arg.isUnrecommend;
            if (arg.isUnrecommend) {
                return NetworkManager.getInstance().removeLibraryDocumentRecommendation(context, arg.tenantCode, arg.documentKey);
            } else  {
                return NetworkManager.getInstance().addLibraryDocumentRecommendation(context, arg.tenantCode, arg.documentKey);
            }
        }

        protected void onPostExecute(NetworkResponse response) {
            super.onPostExecute(response);
            if (getActivity() == null) {
                return;
            }

            MenuItem item = menu.findItem(R.id.recommend);
            if (item != null) {
                item.setEnabled(true);
            }

            // The request was not accepted, so the flag and menu item go back to their prior state.
            if (!response.success) {
                // onOptionsItemSelected had set the flag to the opposite of isUnrecommend. A
                // failed recommend (isUnrecommend false) therefore sets it back to false, and a
                // failed unrecommend sets it back to true, and setUpMenu redraws the item from the
                // flag.
                document.setRecommended(isUnrecommend);
                setUpMenu();
            }

            if (response.success) {
                // A removal lowers the count only while it is above 0, so a count of 0 stays 0. An
                // add always raises it, so 4 becomes 5.
                if (isUnrecommend && document.getRecommendationCount() > 0) {
                    document.setRecommendationCount(document.getRecommendationCount() - 1);
                } else if (!isUnrecommend) {
                    document.setRecommendationCount(document.getRecommendationCount() + 1);
                }

                // Rebuilds the whole screen, lists included, so the recommendation label shows the
                // new count.
                setUpView();
            } else if (!response.success && response.message != null && response.message.equals(getString(R.string.LoginMessageInvalidCredentials)) && getActivity() != null) {
                // Credentials were rejected, display the login dialog.
                ((BaseActivity)getActivity()).promptForLogin(getActivity());
            } else {
                Log.e(TAG, "RecommendTask failed: " + response.message);
            }
        }
    }
}
