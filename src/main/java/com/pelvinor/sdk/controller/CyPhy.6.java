package com.pelvinor.sdk.controller;

import android.content.Context;
import android.support.annotation.RequiresPermission;
import android.util.Base64;
import android.util.Log;

import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendResponseObject;
import com.pelvinor.sdk.model.RecommendUserObject;
import com.pelvinor.sdk.model.SharedObject;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Entry point for the network and share-link calls. It is also the delegate for drag, multicast
 * and multi-beacon detection. All instances share the static host choice and context.
 */
public class CyPhy implements DragMotionManager.DragMotionManagerDelegate, CPMulticastDetector.CPMulticastCallback, CPMultiBeaconDetector.CPMultiBeaconCallback
{
    //domain for calling api
    private static String[] domainName = { "https://api.sdk-vendor.example/", "https://api-alt.sdk-vendor.example/", "https://api.partner-host.example/" };
    //domain for building share links
    private static String[] shareName = { "https://share.sdk-vendor.example/", "https://share-alt.sdk-vendor.example/", "https://share.partner-host.example/" };

    /**
     * Index into both domainName and shareName, so the two arrays must keep the same order and
     * length. It starts at 0, the first host in each array.
     */
    private static int mDomain = 0;
    /**
     * Static context shared by every instance. The database lookups and Tools.parseUrl read it, so
     * it must be set before any network method runs.
     */
    private static Context mContext;

	@RequiresPermission("android.permission.INTERNET")
	public RecommendUserObject getRecommendUserList (Integer after, Integer offset, Integer limit) throws IOException
	{
		// A missing permission is thrown as NullPointerException, not IOException, so callers that
		// catch only IOException will not stop it.
		if (!checkNetworkPermission())
			throw (new NullPointerException("Permission not granted"));

		Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSWORD_PLACEHOLDER", mContext);
		UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSWORD_PLACEHOLDER", mContext, userId);
		// Null or -1 from isUserExist means no stored login. The check comes after the record
		// lookup, so that lookup always runs first.
		if (userId == null || userId == -1 )
			throw (new IOException("Please authenticate before retrieving recommend user data"));

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Start Get User List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		RecommendUserObject resultMsg = null;
		CustomHttpURLConnection customHttpURLConnection = null;

		try
		{
			HashMap <String, String> param = new HashMap<String, String>();
			param.put("userId", mUserRecord.getUserId());
			// The ternary has type Object, so String.valueOf gives "5" for 5 and "" for null. Null
			// paging values are sent as empty strings, not left out.
			param.put("after", String.valueOf((after!=null) ? after : ""));
			param.put("offset", String.valueOf((offset!=null) ? offset : ""));
			param.put("limit", String.valueOf((limit!=null) ? limit : ""));
			param.put("sdk_version", "android_"+getVersion());

			customHttpURLConnection = new CustomHttpURLConnection (domainName[mDomain]+"user/recommend", "POST");
			if  (param != null)
				customHttpURLConnection.addParams (param);

			customHttpURLConnection.establish();
			int serverResponseCode = customHttpURLConnection.getResponseCode();
			if (serverResponseCode != HttpURLConnection.HTTP_OK)
			{
				// 404 and 502 share one message, so callers cannot tell them apart. Any other
				// non-200 code is reported by its number.
				if (serverResponseCode == HttpURLConnection.HTTP_BAD_GATEWAY || serverResponseCode == HttpURLConnection.HTTP_NOT_FOUND)
					throw (new IOException ("404/502 Error"));

				throw (new IOException ("Server Error Code = "+serverResponseCode));
			}

			String responseMsg = customHttpURLConnection.getResponse();
			RecommendUserObject resp = new Gson ().fromJson (responseMsg, RecommendUserObject.class);

			// Gson can return null for an empty body. In that case isValid is called on null and
			// throws, and the catch below rethrows it.
			if (resp.isValid())
				resultMsg = resp;
			else
				throw (new IOException ("Recommend User Object not valid"));
		}
		catch (Exception e)
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			// Setting the field to null here stops the finally block from releasing the same
			// connection a second time.
			customHttpURLConnection = null;

			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,"Complete Get User List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			throw (e);
		}
		finally
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;
		}

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Complete Get User List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		return resultMsg;
	}

    /**
	 * Get the share link URL
	 * @param contextForRetrieve context of the caller (not used)
	 * @param target the content to build the link for
	 * @return the content Share LinkURL
	 */
	public String getShareLink (Context contextForRetrieve, CyPhyDat target)
	{
		String shareLink = "";
		// A link by id is built only when both the share id and the image id are non-empty.
		// Otherwise the content is packed into the j parameter.
		if (target.mediaContent.mShareId!= null && target.mediaContent.mShareId.length() > 0
                && target.mediaContent.mImageId!= null && target.mediaContent.mImageId.length() > 0) {
            // Example: imageId "i9" and shareId "s1" give "<share
            // host>sharing.php?imgID=i9&shareID=s1&j=".
            shareLink = String.format (shareName[mDomain] + "sharing.php?imgID=%s&shareID=%s&j=%s", target.mediaContent.mImageId, target.mediaContent.mShareId, "");
        }
        else
        {
            String desc, tel, info, gps, url, event, bigurl, relLink;

            desc = (target.mediaContent.mediaDesc != null ? target.mediaContent.mediaDesc : "");
            tel = (target.mediaContent.mediaTelNo != null ? target.mediaContent.mediaTelNo : "");

            info = "";
            // Only one info value is kept, in this order: an email with a "mailto:" prefix, then a
            // link, then a number with an "sms:" prefix.
            if (target.mediaContent.mediaInfoEmail != null && target.mediaContent.mediaInfoEmail.length() > 0)
                info = "mailto:" + target.mediaContent.mediaInfoEmail;
            else if (target.mediaContent.mediaInfoLink != null && target.mediaContent.mediaInfoLink.length() > 0)
                info = target.mediaContent.mediaInfoLink;
            else if (target.mediaContent.mediaInfoSMS != null && target.mediaContent.mediaInfoSMS.length() > 0)
                info = "sms:" + target.mediaContent.mediaInfoSMS;

            gps = "";
            // Both coordinates are needed. Latitude 22.3 and longitude 114.1 give "22.3:114.1". If
            // either is missing, the field is "".
            if (target.mediaContent.mediaGPSLat != null && target.mediaContent.mediaGPSLong != null)
                gps = target.mediaContent.mediaGPSLat+":"+target.mediaContent.mediaGPSLong;
            url = (target.mediaContent.mediaPreviewImagePath != null ? target.mediaContent.mediaPreviewImagePath : "");
            event = (target.mediaContent.mediaEvent != null ? target.mediaContent.mediaEvent : "");
            bigurl = (target.mediaContent.mediaPreviewLargeImagePath != null ? target.mediaContent.mediaPreviewLargeImagePath : "");

            String eventId = (target.mediaContent.mediaEventId != null ? target.mediaContent.mediaEventId : "");
            String tmpUrl = (target.mediaContent.mediaURL != null ? target.mediaContent.mediaURL : "");
            String mediaDel = (target.mediaContent.mediaDel != null ? target.mediaContent.mediaDel : "");
            relLink = tmpUrl;

            // The JSON is built by joining strings, so field values go in exactly as stored.
            // relLink always gets a "0:" prefix, so "a/b" becomes "0:a/b".
            String jsonString = "{\"desc\":\"" + desc + "\",\"expiry\":\"" + mediaDel + "\",\"tel\":\"" + tel + "\",\"info\":\"" + info + "\",\"gps\":\"" + gps + "\",\"url\":\"" + url + "\",\"event\":\"" + event + "\",\"eventId\":\"" + eventId + "\",\"bigurl\":\"" + bigurl + "\",\"relLink\":\"" + 0 + ":" + relLink + "\"}";
            byte[] byteArray = jsonString.getBytes(StandardCharsets.UTF_8);

            // NO_WRAP keeps the Base64 text on one line, so no line breaks end up in the query.
            // This link always uses the first share host, whatever mDomain is.
            shareLink = String.format (shareName[0] + "sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(byteArray, Base64.NO_WRAP));
        }

		return (shareLink);
	}

    /**
	 * Get the share link URL
	 * @param contextForRetrieve context of the caller (not used)
	 * @param target the dragged media to build the link for
	 * @return the content Share LinkURL
	 */
	public String getShareLink (Context contextForRetrieve, DraggedMedia target)
	{
		// Same rules as the CyPhyDat overload, but the fields are read directly from DraggedMedia.
		String shareLink = "";
		if (target.mShareId!= null && target.mShareId.length() > 0
                && target.mImageId!= null && target.mImageId.length() > 0) {
            shareLink = String.format (shareName[mDomain] + "sharing.php?imgID=%s&shareID=%s&j=%s", target.mImageId, target.mShareId, "");
        }
        else
        {
            String desc, tel, info, gps, url, event, bigurl, relLink;

            desc = (target.mediaDesc != null ? target.mediaDesc : "");
            tel = (target.mediaTelNo != null ? target.mediaTelNo : "");

            info = "";
            if (target.mediaInfoEmail != null && target.mediaInfoEmail.length() > 0)
                info = "mailto:" + target.mediaInfoEmail;
            else if (target.mediaInfoLink != null && target.mediaInfoLink.length() > 0)
                info = target.mediaInfoLink;
            else if (target.mediaInfoSMS != null && target.mediaInfoSMS.length() > 0)
                info = "sms:" + target.mediaInfoSMS;

            gps = "";
            if (target.mediaGPSLat != null && target.mediaGPSLong != null)
                gps = target.mediaGPSLat+":"+target.mediaGPSLong;
            url = (target.mediaPreviewLargeImagePath != null ? target.mediaPreviewLargeImagePath : "");
            event = (target.mediaEvent != null ? target.mediaEvent : "");
            bigurl = (target.mediaPreviewLargeImagePath != null ? target.mediaPreviewLargeImagePath : "");

            String eventId = (target.mediaEventId != null ? target.mediaEventId : "");
            String tmpUrl = (target.mediaURL != null ? target.mediaURL : "");
            String mediaDel = (target.mediaDel != null ? target.mediaDel : "");
            relLink = tmpUrl;

            String jsonString = "{\"desc\":\"" + desc + "\",\"expiry\":\"" + mediaDel + "\",\"tel\":\"" + tel + "\",\"info\":\"" + info + "\",\"gps\":\"" + gps + "\",\"url\":\"" + url + "\",\"event\":\"" + event + "\",\"eventId\":\"" + eventId + "\",\"bigurl\":\"" + bigurl + "\",\"relLink\":\"" + 0 + ":" + relLink + "\"}";
            byte[] byteArray = jsonString.getBytes(StandardCharsets.UTF_8);

            shareLink = String.format (shareName[0] + "sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(byteArray, Base64.NO_WRAP));
        }

		return (shareLink);
	}

    /**
	 * Return the share link URL
	 * @param target image detail object
	 * @return the content Share LinkURL
	 */
	public String getShareLink (ImageDetailObject target)
	{
		// Same layout as the other overloads, with two differences. The JSON has no "expiry" key,
		// and info is copied as it is, with no mailto or sms prefix.
		String shareLink = "";
		if (target.getShareid()!= null && target.getShareid().length() > 0
                && target.getImageid()!= null && target.getImageid().length() > 0) {
            shareLink = String.format (shareName[mDomain] + "sharing.php?imgID=%s&shareID=%s&j=%s", target.getImageid(), target.getShareid(), "");
        }
        else
        {
            String desc, tel, info, gps, url, event, bigurl, relLink;

            desc = (target.getDesc() != null ? target.getDesc() : "");
            tel = (target.getTel() != null ? target.getTel() : "");

            info = "";
            if (target.getInfo() != null && target.getInfo().length() > 0)
                info = target.getInfo();


            gps = "";
            if (target.getGpsLat() != null && target.getGpsLong() != null)
                gps = target.getGpsLat()+":"+target.getGpsLong();
            url = (target.getUrl() != null ? target.getUrl() : "");
            event = (target.getEvent() != null ? target.getEvent() : "");
            bigurl = (target.getBigurl() != null ? target.getBigurl() : "");

            String eventId = (target.getEventId() != null ? target.getEventId() : "");
            // relLink comes from the object itself rather than from a media URL. It still gets the
            // "0:" prefix below.
            relLink = (target.getRelLink() != null ? target.getRelLink() : "");

            String jsonString = "{\"desc\":\"" + desc + "\",\"tel\":\"" + tel + "\",\"info\":\"" + info + "\",\"gps\":\"" + gps + "\",\"url\":\"" + url + "\",\"event\":\"" + event + "\",\"eventId\":\"" + eventId + "\",\"bigurl\":\"" + bigurl + "\",\"relLink\":\"" + 0 + ":" + relLink + "\"}";
            byte[] byteArray = jsonString.getBytes(StandardCharsets.UTF_8);

            shareLink = String.format (shareName[0] + "sharing.php?imgID=%s&shareID=%s&j=%s", "", "", Base64.encodeToString(byteArray, Base64.NO_WRAP));

        }

		return (shareLink);
	}

	@RequiresPermission("android.permission.INTERNET")
	public SharedObject getShareList (Integer after, Integer limit, String targetUserId) throws IOException
	{
		if (!checkNetworkPermission())
			throw (new NullPointerException("Permission not granted"));

		Long mUserId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSWORD_PLACEHOLDER", mContext);
		UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSWORD_PLACEHOLDER", mContext, mUserId);
		// The user record is fetched before this check. Null or -1 means no stored login.
		if (mUserId == null || mUserId == -1 )
			throw (new IOException("Please authenticate before retrieving like data"));

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Start Get Share List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		SharedObject resultMsg = null;
		CustomHttpURLConnection customHttpURLConnection = null;

		try
		{
			HashMap <String, String> param = new HashMap<String, String>();
			param.put("userId", mUserRecord.getUserId());
			param.put("token", mUserRecord.getToken());
			// When no target user is given, the list is for the signed-in user's own images.
			param.put("userIdTarget", (targetUserId == null) ? mUserRecord.getUserId() : targetUserId);

			param.put("limit", String.valueOf((limit!=null) ? limit : ""));
			param.put("after", String.valueOf((after!=null) ? after : ""));
			// The locale is always sent as "zh_TW", whatever the device locale is.
			param.put("locale", "zh_TW");
			param.put("sdk_version", "android_"+getVersion());

			customHttpURLConnection = new CustomHttpURLConnection (domainName[mDomain]+"my/images", "POST");
			if (param != null)
				customHttpURLConnection.addParams (param);

			customHttpURLConnection.establish();
			int serverResponseCode = customHttpURLConnection.getResponseCode();
			if (serverResponseCode != HttpURLConnection.HTTP_OK)
			{
				if (serverResponseCode == HttpURLConnection.HTTP_BAD_GATEWAY || serverResponseCode == HttpURLConnection.HTTP_NOT_FOUND)
					throw (new IOException ("404/502 Error"));

				throw (new IOException ("Server Error Code = "+serverResponseCode));
			}

			String responseMsg = customHttpURLConnection.getResponse();
			SharedObject resp = new Gson ().fromJson (responseMsg, SharedObject.class);

			if (resp.isValid())
				resultMsg = resp;
			else
				throw (new IOException ("Get Share list fail, response code = "+resp.code));
		}
		catch (IOException e)
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;

			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,"Complete Get Share List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			throw (e);
		}
		finally
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;
		}

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Complete Get Share List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		return resultMsg;
	}

    /**
	 * read user id on device when user granted for login access previously
	 * @return userId return the user id in string format
	 */
	public String getUserId()
	{
		if (CyPhyDatabaseHandler.getInstance() == null)
			return (null);

		try
		{
			List<UserRecord> allUserRecord = CyPhyDatabaseHandler.getInstance ().getAllUserRecord ("DB_PASSWORD_PLACEHOLDER", mContext);
			if (allUserRecord != null && allUserRecord.size() > 0)
				return (allUserRecord.get(0).getUserId());
		}
		catch (Exception e)
		{
			return(null);
		}

		return (null);
	}

	@RequiresPermission("android.permission.INTERNET")
	public RecommendObject imageSearchByFavour (String limit, String offset, String after, String searchText, String tags, String locationString, Double latitude, Double longitude, Double distance, String options, String filterTags) throws IOException
	{
		if (!checkNetworkPermission())
			throw (new NullPointerException("Permission not granted"));

		Long userId = CyPhyDatabaseHandler.getInstance().isUserExist("DB_PASSWORD_PLACEHOLDER", mContext);
		UserRecord mUserRecord = CyPhyDatabaseHandler.getInstance().getUserRecordById("DB_PASSWORD_PLACEHOLDER", mContext, userId);
		if (userId == null || userId == -1 )
			throw (new IOException("Please authenticate before retrieving image search data"));

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Start Get Image Search by Favour Tag#"+tags+" List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		RecommendObject resultMsg = null;
		CustomHttpURLConnection customHttpURLConnection = null;

		try
		{
			HashMap <String, String> param = new HashMap<String, String>();
			// Null or empty paging values are sent as "0", unlike the other list calls, which send
			// "".
			param.put("limit", (limit != null && limit.length() > 0) ? limit : "0");
			param.put("offset", (offset != null && offset.length() > 0) ? offset : "0");
			param.put("after", (after != null && after.length() > 0) ? after : "0");

			param.put("userId", mUserRecord.getUserId());
			param.put("token", mUserRecord.getToken());
			param.put("searchText", (searchText != null ? searchText : ""));
			param.put("location", (locationString != null ? locationString : ""));
			param.put("sdk_version", "android_"+getVersion());
			// Out-of-range latitude, longitude or negative distance is left out of the request,
			// not clamped. A request can therefore go out with only one of lat and long.
			if (latitude != null && latitude >= -85.05115 && latitude <= 85.05115)
				param.put("lat", String.valueOf(latitude));

			if (longitude != null && longitude >= -180 && longitude <= 180)
				param.put("long", String.valueOf(longitude));

			if (distance != null && distance >= 0)
				param.put("distance", String.valueOf(distance));

			param.put("tags", (tags != null ? tags : ""));
			param.put("option", (options != null ? options : ""));
			param.put("filter", (filterTags != null ? filterTags : ""));
			// Results are always sorted by likes. The sort order is not a caller parameter.
			param.put("sortBy", "like");

			customHttpURLConnection = new CustomHttpURLConnection (domainName[mDomain]+"image/search", "POST");
			if  (param != null)
				customHttpURLConnection.addParams (param);

			customHttpURLConnection.establish();
			int serverResponseCode = customHttpURLConnection.getResponseCode();
			if (serverResponseCode != HttpURLConnection.HTTP_OK)
			{
				if (serverResponseCode == HttpURLConnection.HTTP_BAD_GATEWAY || serverResponseCode == HttpURLConnection.HTTP_NOT_FOUND)
					throw (new IOException ("404/502 Error"));

				throw (new IOException ("Server Error Code = "+serverResponseCode));
			}

			String responseMsg = customHttpURLConnection.getResponse();
			RecommendResponseObject resp = new Gson ().fromJson (responseMsg, RecommendResponseObject.class);

			if (resp.isValid())
			{
				resultMsg = resp.toRecommendObject();
				// Each image URL is passed through Tools.parseUrl before the result is returned,
				// so callers get the rewritten URL, not the raw one from the server.
				for (RecommendResponseObject.Img img : resultMsg.getImgs())
				{
					img.setUrl(Tools.parseUrl(mContext, img.getUrl()));
				}
			}
			else
				throw (new IOException ("Data Retrieved Invalid"));
		}
		catch (IOException e)
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;

			if (Constants.DEBUG)
				Log.d(Constants.CYPHY_TAG,"Complete Get Image Search by Favour Tag#"+tags+" List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
			throw (e);
		}
		finally
		{
			if (customHttpURLConnection != null)
				customHttpURLConnection.release();
			customHttpURLConnection = null;
		}

		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_TAG,"Complete Get Image Search by Favour Tag#"+tags+" List process - "+new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));
		return resultMsg;
	}
}
