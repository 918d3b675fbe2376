package net.rd.android.membercentric.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.rd.android.membercentric.model.BlogComment;
import net.rd.android.membercentric.model.BlogEntry;
import net.rd.android.membercentric.model.BlogRelatedLink;
import net.rd.android.membercentric.model.LibraryComment;
import net.rd.android.membercentric.model.LibraryDocument;
import net.rd.android.membercentric.model.LibraryFile;
import net.rd.android.membercentric.model.LibraryRelatedLink;
import net.rd.android.membercentric.model.VolunteerOpportunity;
import net.rd.android.membercentric.util.GCMIntentService;
import net.rd.android.membercentric.util.Tools;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns API JSON into model objects and keeps in-memory caches of the tenant catalog, user
 * profiles and contact lists backed by PreferencesManager.
 */
public class NetworkManager {

   //================================================================================
   // Properties
   //================================================================================

   private String c_tenantCatalog = "";
   /**
    * Hashtable synchronizes each call, and it rejects null keys and values, which is why the
    * setters turn null values into "".
    */
   private Hashtable<String, String> c_userProfiles = new Hashtable<>();
   private Hashtable<String, String> c_contactList = new Hashtable<>();

   /**
    * One matcher is reused through reset() for every date check instead of compiling the pattern
    * per call, so it holds state between calls.
    */
   private Matcher dateTimeEndsWithMillisecondsMatcher = Pattern.compile("(\\.)(\\d)+Z$").matcher("");

   //================================================================================
   // Private Methods
   //================================================================================

   @Nullable
   private LibraryDocument parseLibraryDocumentJSON(JSONObject document) {

      try {

         String documentKey = "";
         String documentTitle = "";
         String description = "";
         String libraryKey = "";
         String contributorContactKey = "";
         String contributorFirstName = "";
         String contributorLastName = "";
         String contributorDisplayName = "";
         String contributorPictureUrl = "";
         String contributorCompanyName = "";
         String contributorCompanyTitle = "";
         boolean isContributorCompany = false;
         DateTime createdOn;
         boolean authenticatedUserFavorited = false;
         boolean authenticatedUserRecommends = false;
         int numberOfRecommendations = 0;
         List<LibraryComment> comments = new ArrayList<>();
         List<LibraryFile> attachments = new ArrayList<>();
         List<LibraryRelatedLink> relatedLinks = new ArrayList<>();

         documentKey = document.optString("DocumentKey");
         documentTitle = document.optString("DocumentTitle");
         description = document.optString("Description");
         libraryKey = document.optString("LibraryKey");
         String createdOnString = document.optString("CreatedOn");
         authenticatedUserFavorited = document.optBoolean("AuthenticatedUserFavorite", false);
         authenticatedUserRecommends = document.optBoolean("AuthenticatedUserRecommends", false);

         JSONArray contactsWhoRecommend = document.optJSONArray("ContactsWhoRecommend");
         // The recommendation count is the size of the ContactsWhoRecommend array, 0 when the
         // array is absent.
         numberOfRecommendations = (contactsWhoRecommend != null ? contactsWhoRecommend.length() : 0);

         createdOn = parseISO8601DateTime(createdOnString);

         JSONObject createdByUser = document.optJSONObject("CreatedByContact");
         if (createdByUser != null) {
            contributorContactKey = createdByUser.optString("ContactKey");
            contributorFirstName = createdByUser.optString("FirstName");
            contributorLastName = createdByUser.optString("LastName");
            contributorDisplayName = createdByUser.optString("DisplayName");
            String profilePic;
            // LargePictureUrl is used only when present and non-empty; otherwise PictureUrl is
            // taken, which optString returns as "" when absent.
            if ((createdByUser.has("LargePictureUrl")) && (createdByUser.opt("LargePictureUrl") != null) && (createdByUser.optString("LargePictureUrl").length() > 0)) {
               profilePic = createdByUser.optString("LargePictureUrl");
            } else {
               profilePic = createdByUser.optString("PictureUrl");
            }
            contributorPictureUrl = profilePic;
            // IsCompany is read only when present with a non-empty value, else false; optBoolean
            // accepts a boolean or the string "true" in any case.
            isContributorCompany = ((createdByUser.has("IsCompany")) && (createdByUser.opt("IsCompany") != null) && (createdByUser.optString("IsCompany").length() > 0) ? createdByUser.optBoolean("IsCompany") : false);
            contributorCompanyName = createdByUser.optString("CompanyName");
            contributorCompanyTitle = createdByUser.optString("CompanyTitle");
         }

         JSONArray commentArray = document.optJSONArray("Comments");
         if (commentArray != null) {
            int llen = commentArray.length();
            for (int i = 0; i < llen; i++) {
               // optJSONObject returns null for elements that are not objects, so those elements
               // are skipped rather than failing the whole document.
               LibraryComment comment = parseLibraryCommentJSON(commentArray.optJSONObject(i));
               if (comment != null) {
                  comments.add(comment);
               }
            }
         }

         JSONArray attachmentArray = document.optJSONArray("Attachments");
         if (attachmentArray != null) {
            int llen = attachmentArray.length();
            for (int i = 0; i < llen; i++) {
               LibraryFile attachment = parseLibraryAttachmentJSON(attachmentArray.optJSONObject(i));
               if (attachment != null) {
                  attachments.add(attachment);
               }
            }
         }

         JSONArray relatedLinkArray = document.optJSONArray("RelatedLinks");
         if (relatedLinkArray != null) {
            int llen = relatedLinkArray.length();
            for (int i = 0; i < llen; i++) {
               LibraryRelatedLink relatedLink = parseLibraryRelatedLinkJSON(relatedLinkArray.optJSONObject(i));
               if (relatedLink != null) {
                  relatedLinks.add(relatedLink);
               }
            }
         }

         LibraryDocument returnDocument = new LibraryDocument(documentKey, documentTitle, description, libraryKey,
                 contributorContactKey, contributorFirstName, contributorLastName, contributorDisplayName, contributorPictureUrl,
                 contributorCompanyName, contributorCompanyTitle, createdOn, numberOfRecommendations, authenticatedUserFavorited,
                 authenticatedUserRecommends, comments, attachments, relatedLinks, isContributorCompany);

         return returnDocument;
      } catch (Exception e) {
         // Any failure while parsing yields null for the whole document instead of a partial
         // object.
         Log.e("NetworkManager", "Unable to parse library document JSON object: " + e.getMessage());
         // A stack trace is printed only when the exception has no message, so the log line alone
         // would not say what failed.
         if (e.getMessage() == null) {
            e.printStackTrace();
         }
      }
      return null;
   }

   @Nullable
   private LibraryComment parseLibraryCommentJSON(JSONObject comment) {

      // A null comment object returns null, which the caller skips.
      if (comment != null) {

         String commentKey = "";
         String commentBody = "";
         DateTime createdOn;
         String commentAuthorContactKey = "";
         String commentAuthorFirstName = "";
         String commentAuthorLastName = "";
         String commentAuthorDisplayName = "";
         String commentAuthorPictureUrl = "";
         String commentAuthorCompanyName = "";
         String commentAuthorCompanyTitle = "";
         boolean isCommentAuthorCompany = false;

         commentKey = comment.optString("CommentKey");
         commentBody = comment.optString("CommentBody");
         String createdOnString = comment.optString("CreatedOn");
         createdOn = parseISO8601DateTime(createdOnString);

         JSONObject commentAuthor = comment.optJSONObject("CommentAuthor");
         if (commentAuthor != null) {
            commentAuthorContactKey = commentAuthor.optString("ContactKey");
            commentAuthorFirstName = commentAuthor.optString("FirstName");
            commentAuthorLastName = commentAuthor.optString("LastName");
            commentAuthorDisplayName = commentAuthor.optString("DisplayName");
            String profilePic;
            if ((commentAuthor.has("LargePictureUrl")) && (commentAuthor.opt("LargePictureUrl") != null) && (commentAuthor.optString("LargePictureUrl").length() > 0)) {
               profilePic = commentAuthor.optString("LargePictureUrl");
            } else {
               profilePic = commentAuthor.optString("PictureUrl");
            }
            commentAuthorPictureUrl = profilePic;
            isCommentAuthorCompany = ((commentAuthor.has("IsCompany")) && (commentAuthor.opt("IsCompany") != null) && (commentAuthor.optString("IsCompany").length() > 0) ? commentAuthor.optBoolean("IsCompany") : false);
            commentAuthorCompanyName = commentAuthor.optString("CompanyName");
            commentAuthorCompanyTitle = commentAuthor.optString("CompanyTitle");
         }

         LibraryComment returnComment = new LibraryComment(commentKey, commentBody, createdOn, commentAuthorContactKey,
                                                           commentAuthorFirstName, commentAuthorLastName, commentAuthorDisplayName,
                                                           commentAuthorPictureUrl, commentAuthorCompanyName, commentAuthorCompanyTitle,
                                                           isCommentAuthorCompany);

         return returnComment;

      }

      return null;
   }

   @Nullable
   private LibraryRelatedLink parseLibraryRelatedLinkJSON(JSONObject relatedLink) {

      if (relatedLink != null) {
         String relatedLinkKey = "";
         String documentKey = "";
         String linkUrl = "";
         String contributorContactKey = "";

         relatedLinkKey = relatedLink.optString("RelatedLinkKey");
         // ItemKey is kept as the document key of the owning item.
         documentKey = relatedLink.optString("ItemKey");
         linkUrl = relatedLink.optString("Url");
         // The contributor key stays "" when no Contributor object is present.
         JSONObject createdByUser = relatedLink.optJSONObject("Contributor");
         if (createdByUser != null) {
            contributorContactKey = createdByUser.optString("ContactKey");
         }

         LibraryRelatedLink returnLink = new LibraryRelatedLink(relatedLinkKey, documentKey, linkUrl, contributorContactKey);

         return returnLink;
      }

      return null;
   }

   @Nullable
   private LibraryFile parseLibraryAttachmentJSON(JSONObject attachment) {

      if (attachment != null) {
         String attachmentKey = "";
         String documentKey = "";
         String fileName = "";
         String fileExtension = "";
         long fileSizeInBytes = 0L;
         String downloadUrl = "";
         String uploaderContactKey = "";
         String iconUrl = "";

         attachmentKey = attachment.optString("DocumentAttachmentKey");
         documentKey = attachment.optString("DocumentKey");
         fileName = attachment.optString("FileName");
         fileExtension = attachment.optString("FileExtension");
         // optLong gives 0 when the size is missing or not numeric.
         fileSizeInBytes = attachment.optLong("FileSizeInBytes");
         downloadUrl = attachment.optString("DownloadUrl");
         iconUrl = attachment.optString("IconUrl");
         JSONObject uploader = attachment.optJSONObject("UploadedByContact");
         if (uploader != null) {
            uploaderContactKey = uploader.optString("ContactKey");
         }

         LibraryFile returnLink = new LibraryFile(attachmentKey, documentKey, uploaderContactKey, fileName, fileExtension,
                                                  fileSizeInBytes, downloadUrl, iconUrl);

         return returnLink;
      }

      return null;
   }

   private VolunteerOpportunity parseVolunteerOpportunityJSON(JSONObject jsonObject) {
      // The UTC zone is used for strings without an offset; strings ending in "Z" are read as UTC
      // anyway.
      DateTimeFormatter formatter = ISODateTimeFormat.dateTime().withZoneUTC();
      DateTime currentDateTime = DateTime.now().withZone(DateTimeZone.getDefault());

      String volunteerOpportunityKey = jsonObject.optString("VolunteerOpportunityKey");
      String title = jsonObject.optString("Title");
      String pictureUrl = jsonObject.optString("PictureUrl");
      String description = jsonObject.optString("Description");
      String statusText = jsonObject.optString("StatusText");
      String startDateTimeString = jsonObject.optString("StartDateTime");
      String endDateTimeString = jsonObject.optString("EndDateTime");
      String location = jsonObject.optString("Location");

      String communityKey = null;
      String communityName = null;
      JSONObject community = jsonObject.optJSONObject("Community");
      if (community != null) {
         communityKey = community.optString("CommunityKey");
         communityName = community.optString("CommunityName");
      }

      String linkToOpportunity = jsonObject.optString("LinkToOpportunity");
      // optInt returns 0 when a count is missing or not numeric.
      int volunteersNeeded = jsonObject.optInt("VolunteersNeeded");
      int volunteerSpotsAvailable = jsonObject.optInt("VolunteerSpotsAvailable");
      int estimatedHours = jsonObject.optInt("EstimatedHours");
      int points = jsonObject.optInt("Points");
      String closeDateString = jsonObject.optString("CloseDate");
      String additionalRequirements = jsonObject.optString("AdditionalRequirements");
      boolean canSignUpViaApi = jsonObject.optBoolean("CanSignUpViaApi");
      String signupStatusText = jsonObject.optString("ApplicationStatusText");

      // A missing, empty or unparseable start time leaves null here, whereas the other parsers
      // fall back to the current time.
      DateTime startDateTime = null;
      if (startDateTimeString != null && startDateTimeString.length() > 0) {
         try {
            // Strings shorter than 21 characters are taken to lack a fraction and are rebuilt from
            // their first 19 characters plus ".00Z", e.g. "2015-03-01T10:20:30" or
            // "2015-03-01T10:20:30Z" both become "2015-03-01T10:20:30.00Z", which the millisecond
            // formatter accepts. Strings under 19 characters make substring throw, which the catch
            // turns into a null start time.
            if (startDateTimeString.length() < 21) {
               startDateTimeString = startDateTimeString.substring(0, 19) + ".00Z";
            }
            // The parsed instant is moved to the device's default zone, unlike
            // parseISO8601DateTime, whose results stay in UTC.
            startDateTime = formatter.parseDateTime(startDateTimeString).withZone(DateTimeZone.getDefault());
         } catch (Exception e) {}
      }

      DateTime endDateTime = null;
      if (endDateTimeString != null && endDateTimeString.length() > 0) {
         try {
            if (endDateTimeString.length() < 21) {
               endDateTimeString = endDateTimeString.substring(0, 19) + ".00Z";
            }
            endDateTime = formatter.parseDateTime(endDateTimeString).withZone(DateTimeZone.getDefault());
         } catch (Exception e) {
         }
      }

      DateTime closeDateTime = null;
      if (closeDateString != null && closeDateString.length() > 0) {
         try {
            if (closeDateString.length() < 21) {
               closeDateString = closeDateString.substring(0, 19) + ".00Z";
            }
            closeDateTime = formatter.parseDateTime(closeDateString).withZone(DateTimeZone.getDefault());
         } catch (Exception e) {
         }
      }

      VolunteerOpportunity returnEntity = new VolunteerOpportunity(volunteerOpportunityKey, title,
              pictureUrl, description, statusText, startDateTime, endDateTime,
              location, communityKey, communityName, linkToOpportunity,
              volunteersNeeded, volunteerSpotsAvailable, estimatedHours,
              points, closeDateTime, additionalRequirements, canSignUpViaApi, signupStatusText);

      return returnEntity;
   }

   @Nullable
   private BlogEntry parseBlogEntryJSON(JSONObject blog) {

      try {
         String blogKey = "";
         String blogTitle = "";
         String blogText = "";
         DateTime createdOn;
         boolean isPublished = false;
         String viewPermission = "";
         String commentPermission = "";
         String linkToReadBlog = "";
         boolean authenticatedUserRecommends = false;
         int ratingCount = 0;
         int viewCount = 0;
         int commentCount = 0;
         String communityKey = "";
         String communityName = "";
         String contactKey = "";
         String firstName = "";
         String lastName = "";
         String displayName = "";
         String pictureUrl = "";
         String companyName = "";
         String companyTitle = "";
         boolean isCompany = false;
         List<BlogComment> comments = new ArrayList<>();
         List<BlogRelatedLink> relatedLinks = new ArrayList<>();

         blogKey = blog.optString("BlogKey");
         // Only the title goes through Tools.convertHtml; the blog text is kept as received.
         blogTitle = Tools.convertHtml(blog.optString("BlogTitle"));
         blogText = blog.optString("BlogText");
         String createdOnString = blog.optString("CreatedOn");
         isPublished = blog.optBoolean("IsPublished");
         viewPermission = blog.optString("ViewPermission");
         commentPermission = blog.optString("CommentPermission");
         linkToReadBlog = blog.optString("LinkToReadBlog");
         authenticatedUserRecommends = blog.optBoolean("AuthenticatedUserRecommends", false);
         ratingCount = blog.optInt("RatingCount");
         viewCount = blog.optInt("ViewCount");
         commentCount = blog.optInt("CommentCount");

         JSONArray contactsWhoRecommend = blog.optJSONArray("ContactsWhoRecommend");
         // Counted the same way as for library documents: the array size, or 0 when absent.
         int numberOfRecommendations = (contactsWhoRecommend != null ? contactsWhoRecommend.length() : 0);

         createdOn = parseISO8601DateTime(createdOnString);

         JSONObject author = blog.optJSONObject("Author");
         if (author != null) {
            contactKey = author.optString("ContactKey");
            firstName = author.optString("FirstName");
            lastName = author.optString("LastName");
            displayName = author.optString("DisplayName");
            String profilePic;
            if ((author.has("LargePictureUrl")) && (author.opt("LargePictureUrl") != null) && (author.optString("LargePictureUrl").length() > 0)) {
               profilePic = author.optString("LargePictureUrl");
            } else {
               profilePic = author.optString("PictureUrl");
            }
            pictureUrl = profilePic;
            companyName = author.optString("CompanyName");
            companyTitle = author.optString("CompanyTitle");
            isCompany = ((author.has("IsCompany")) && (author.opt("IsCompany") != null) && (author.optString("IsCompany").length() > 0) ? author.optBoolean("IsCompany") : false);
         }

         JSONObject community = blog.optJSONObject("Community");
         if (community != null) {
            communityKey = community.optString("CommunityKey");
            communityName = community.optString("CommunityName");
         }

         JSONArray commentArray = blog.optJSONArray("Comments");
         if (commentArray != null) {
            int llen = commentArray.length();
            for (int i = 0; i < llen; i++) {
               BlogComment comment = parseBlogCommentJSON(commentArray.optJSONObject(i));
               if (comment != null) {
                  comments.add(comment);
               }
            }
         }

         JSONArray relatedLinkArray = blog.optJSONArray("RelatedLinks");
         if (relatedLinkArray != null) {
            int llen = relatedLinkArray.length();
            for (int i = 0; i < llen; i++) {
               BlogRelatedLink relatedLink = parseBlogRelatedLinkJSON(relatedLinkArray.optJSONObject(i));
               if (relatedLink != null) {
                  relatedLinks.add(relatedLink);
               }
            }
         }

         BlogEntry returnBlog = new BlogEntry(blogKey, blogTitle, blogText, null, createdOn, isPublished,
                                             viewPermission, commentPermission, linkToReadBlog, communityKey, communityName,
                                             contactKey, firstName, lastName, displayName, pictureUrl,
                                             companyName, companyTitle, authenticatedUserRecommends, numberOfRecommendations,
                                             ratingCount, viewCount, commentCount, comments, relatedLinks, isCompany);

         return returnBlog;
      }  catch (Exception e) {
         Log.e("NetworkManager", "Unable to parse blog entry JSON object: " + e.getMessage());
         if (e.getMessage() == null) {
            e.printStackTrace();
         }
      }

      return null;
   }

   @Nullable
   private BlogComment parseBlogCommentJSON(JSONObject comment) {

      if (comment != null) {

         String commentKey = "";
         String commentBody = "";
         DateTime createdOn;
         String commentAuthorContactKey = "";
         String commentAuthorFirstName = "";
         String commentAuthorLastName = "";
         String commentAuthorDisplayName = "";
         String commentAuthorPictureUrl = "";
         String commentAuthorCompanyName = "";
         String commentAuthorCompanyTitle = "";
         boolean isCommentAuthorCompany = false;

         commentKey = comment.optString("CommentKey");
         commentBody = comment.optString("CommentBody");
         String createdOnString = comment.optString("CreatedOn");
         createdOn = parseISO8601DateTime(createdOnString);

         JSONObject commentAuthor = comment.optJSONObject("CommentAuthor");
         if (commentAuthor != null) {
            commentAuthorContactKey = commentAuthor.optString("ContactKey");
            commentAuthorFirstName = commentAuthor.optString("FirstName");
            commentAuthorLastName = commentAuthor.optString("LastName");
            commentAuthorDisplayName = commentAuthor.optString("DisplayName");
            String profilePic;
            if ((commentAuthor.has("LargePictureUrl")) && (commentAuthor.opt("LargePictureUrl") != null) && (commentAuthor.optString("LargePictureUrl").length() > 0)) {
               profilePic = commentAuthor.optString("LargePictureUrl");
            } else {
               profilePic = commentAuthor.optString("PictureUrl");
            }
            commentAuthorPictureUrl = profilePic;
            commentAuthorCompanyName = commentAuthor.optString("CompanyName");
            commentAuthorCompanyTitle = commentAuthor.optString("CompanyTitle");
            isCommentAuthorCompany = ((commentAuthor.has("IsCompany")) && (commentAuthor.opt("IsCompany") != null) && (commentAuthor.optString("IsCompany").length() > 0) ? commentAuthor.optBoolean("IsCompany") : false);
         }

         BlogComment returnComment = new BlogComment(commentKey, commentBody, createdOn, commentAuthorContactKey,
                                                     commentAuthorFirstName, commentAuthorLastName, commentAuthorDisplayName,
                                                     commentAuthorPictureUrl, commentAuthorCompanyName, commentAuthorCompanyTitle,
                                                     isCommentAuthorCompany);
         return returnComment;
      }

      return null;
   }

   @Nullable
   private BlogRelatedLink parseBlogRelatedLinkJSON(JSONObject relatedLink) {

      if (relatedLink != null) {
         String relatedLinkKey = "";
         String documentKey = "";
         String linkUrl = "";
         String contributorContactKey = "";

         relatedLinkKey = relatedLink.optString("RelatedLinkKey");
         documentKey = relatedLink.optString("ItemKey");
         linkUrl = relatedLink.optString("Url");
         JSONObject createdByUser = relatedLink.optJSONObject("Contributor");
         if (createdByUser != null) {
            contributorContactKey = createdByUser.optString("ContactKey");
         }

         BlogRelatedLink returnLink = new BlogRelatedLink(relatedLinkKey, documentKey, linkUrl, contributorContactKey);

         return returnLink;
      }

      return null;
   }

   @NonNull
   private DateTime parseISO8601DateTime(String dateTimeString) {

      // The current time is the fallback for null, empty or unparseable input, so callers always
      // get a non-null value.
      DateTime dateTime = DateTime.now();
      if (dateTimeString != null && dateTimeString.length() > 0) {
         try {
            DateTimeFormatter formatter;
            // Only a trailing literal "Z" preceded by a dot and digits selects the millisecond
            // formatter, e.g. "2015-03-01T10:20:30.123Z"; "2015-03-01T10:20:30Z" uses the
            // no-millis one. A fraction followed by a numeric offset such as "+02:00" does not
            // match, so it goes to the no-millis formatter, fails and returns the current time.
            if (dateTimeEndsWithMillisecondsMatcher.reset(dateTimeString).find()) {
               formatter = ISODateTimeFormat.dateTime().withZoneUTC();
            } else {
               formatter = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();
            }
            dateTime = formatter.parseDateTime(dateTimeString);
         } catch (Exception e) {
            Log.w("NetworkManager", "Unable to parse date [" + dateTimeString + "]: " + e.getMessage());
         }
      }
      return dateTime;
   }

   private String getCachedTenantCatalog(Context context) {
      // An empty string means nothing is cached in memory, so the stored preference value is read
      // instead.
      if (c_tenantCatalog.length() > 0) {
         return c_tenantCatalog;
      }
      return PreferencesManager.getTenantCatalog(context);
   }

   private void setCachedTenantCatalog(Context context, String tenantCatalog) {
      // Null is stored as "" so the length() check in getCachedTenantCatalog never sees null.
      if (tenantCatalog == null) { tenantCatalog = ""; }
      c_tenantCatalog = tenantCatalog;
      PreferencesManager.setTenantCatalog(context, c_tenantCatalog);
   }

   private String getCachedUserProfile(Context context, String contactKey, String catalogItemName, boolean bypassCache) {
      if (c_userProfiles.containsKey(contactKey)) {
         // The lookup key combines the contact key, "_v2_" and the catalog item name, the same
         // format the non-bypass branch of setCachedUserProfile stores under.
         return c_userProfiles.get(contactKey + "_v2_" + catalogItemName);
      }
      return PreferencesManager.getUserProfile(context, contactKey, catalogItemName, bypassCache);
   }

   private void setCachedUserProfile(Context context, String contactKey, String catalogItemName, boolean bypassCache, String value) {
      // Null values are stored as "" so later reads return an empty string rather than null.
      if (value == null) { value = ""; }
      if (bypassCache) {
         // Bypass writes go under a separate "_v2_LEGACY_" key, so the same contact and item can
         // hold both a regular and a bypass value.
         c_userProfiles.put(contactKey + "_v2_LEGACY_" + catalogItemName, value);
      } else {
         c_userProfiles.put(contactKey + "_v2_" + catalogItemName, value);
      }
      PreferencesManager.setUserProfile(context, contactKey, catalogItemName, bypassCache, value);
   }

   private String getCachedContactList(Context context, String perk) {
      // Contact lists are keyed by the perk followed by "_v2_"; a perk "A" is stored as "A_v2_".
      if (c_contactList.containsKey(perk + "_v2_")) {
         return c_contactList.get(perk + "_v2_");
      }
      return PreferencesManager.getContactList(context, perk + "_v2_");
   }

   private void setCachedContactList(Context context, String perk, String value) {
      if (value == null) { value = ""; }
      c_contactList.put(perk + "_v2_", value);
      PreferencesManager.setContactList(context, perk, value);
   }

   /**
    * Removes both the in-memory entry and the stored entry under the same "_v2_" key.
    */
   public void clearCachedContactList(Context context, String perk) {
      c_contactList.remove(perk + "_v2_");
      PreferencesManager.clearContactList(context, perk + "_v2_");
   }

   private boolean hasCachedSelfProfileData(Context context, String contactKey) {

      String cachedProfileData = getCachedUserProfile(context, contactKey, "SELF", false);
      // An empty string counts as no data, matching the setter, which stores "" for null values.
      return (cachedProfileData != null && cachedProfileData.length() > 0);
   }

   public void clearCachedTenantCatalog() {
      // Only the in-memory copy is cleared; the value in preferences stays and is returned by the
      // next getCachedTenantCatalog call.
      c_tenantCatalog = "";
   }

   private String getDeviceToken(Context context) {
      // Returns the stored Google Cloud Messaging registration ID (empty if none yet), or null on failure
      try {
         // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
         SharedPreferences preferences = context.getSharedPreferences("Preferences", 0);
         String registrationId = preferences.getString("GCMRegistrationID", "");
         if (registrationId.length() == 0) {
            // No registration ID stored yet, so start the registration service
            Intent intent = new Intent(context, GCMIntentService.class);
            context.startService(intent);
         }

         // An empty string means registration has been requested but no ID is stored yet; null
         // means reading the preferences failed.
         return registrationId;
      } catch (Exception e) {
         Log.e("NetworkManager", "Unable to get push notification registration ID: " + e.getMessage());
         if (e.getMessage() == null) {
            e.printStackTrace();
         }
      }

      return null;
   }

   //================================================================================
   // InputStream Methods
   //================================================================================

   private String readStream(InputStream is,String encoding) throws IOException {
      // An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
      return new String(readByteStream(is), encoding);
   }

   /**
    * Reads to end of stream and buffers everything in memory; the stream is left open for the
    * caller to close.
    */
   private byte[] readByteStream(InputStream is) throws IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int bytesRead;
      // read() may return fewer bytes than the buffer holds, so only bytesRead bytes are written
      // each pass.
      while ((bytesRead = is.read(buffer)) != -1) {
         bos.write(buffer, 0, bytesRead);
      }
      return bos.toByteArray();
   }

   // Rethrows any throwable without the compiler requiring it to be declared
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      // The unchecked cast is erased at runtime, so the original throwable propagates unchanged;
      // the method never returns, and the RuntimeException return type lets callers write "throw
      // rethrow$(e)".
      throw (T) thrown;
   }

}
