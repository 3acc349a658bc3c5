/*
 * Models one scanned Eddystone beacon and builds the content shown for it, as a CyPhyDat holding a
 * DraggedMedia, from the playlist and media records cached in CyPhyDatabaseHandler or from the
 * cloud. The three constructors split an underscore-joined id into namespace and instance parts
 * and record signal strength, battery and distance. getPushContent reads only the local cache.
 * getDragContent2 first asks the cloud whether the cached playlist is stale, refetches and stores
 * it when needed, and then reads the cache like getPushContent. getDragContent builds the result
 * straight from a single cloud response. The cloud base URL comes from the static cloudName array,
 * indexed by CyPhy.getCurrentDomain().
 */
package com.pelvinor.sdk.model;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import com.pelvinor.sdk.controller.CPMultiBeaconDetector;
import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.db.CPList;
import com.pelvinor.sdk.db.CPMedia;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.service.CyPhyEddystoneUID;
import com.pelvinor.sdk.service.Utility;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Equality and hashing use only id, so two scans of the same beacon with different rssi, battery
 * or distance count as one element in sets and maps.
 */
public class ScannedEddystone  {
	/**
	 * Holds the full id as namespace_part1_part2; the two String-argument constructors uppercase
	 * it and the CyPhyEddystoneUID constructor stores it unchanged.
	 */
	public String id;
	public String namespaceId;
	/**
	 * Joins the second and third underscore parts without a separator, e.g. id "ab_cd_ef" gives
	 * namespaceId "AB" and instanceId "CDEF".
	 */
	public String instanceId;
	public String distance;
	public String rssi;
	public String battery;
	/**
	 * Defaults to an empty string rather than null; no constructor sets it.
	 */
	public String type ="";
    
	/**
	 * Static and shared by every instance: each cloud request picks its base URL here by
	 * CyPhy.getCurrentDomain(), so that index must be 0, 1 or 2 or the lookup throws
	 * ArrayIndexOutOfBoundsException. Each entry ends with a slash because the callers append
	 * relative paths such as "cms/api/d.php".
	 */
	private static String[] cloudName = new String[] {
                    "https://primary-cloud.example/",
                    "https://secondary-cloud.example/",
                    "https://tertiary-cloud.example/"};
    
    /**
     * Replaces only the first base URL, and only when key equals the fixed key string; any other
     * key, including null, leaves the array unchanged. The change affects every later request that
     * resolves to index 0.
     */
    public static void setDomainDynamic(String key, String domain) {
        if (key != null && key.equals("a@12345678")) {
            cloudName[0] = domain;
        }
    }
	
	public ScannedEddystone(String id, String rssi, String battery) {
		// The id must contain at least two underscores, or the split indexes below throw
		// ArrayIndexOutOfBoundsException.
		this.id = id.toUpperCase(Locale.US);
	    this.namespaceId = id.split("_")[0].toUpperCase(Locale.US);
	    this.instanceId = id.split("_")[1].toUpperCase(Locale.US) + id.split("_")[2].toUpperCase(Locale.US);
	    this.rssi = rssi;
	    this.battery = battery;
	    // Estimates distance from the measured rssi using the fixed arguments -66 and 0; a
	    // non-numeric rssi throws NumberFormatException out of the constructor.
	    this.distance = String.valueOf(Utility.calculateDistance(-66, Double.parseDouble(rssi), 0));
	}
	
	/**
	 * Same id parsing as above, but the caller supplies the distance, so no rssi parsing or
	 * calculation takes place.
	 */
	public ScannedEddystone(String id, String rssi, String battery, String distance) {
		this.id = id.toUpperCase(Locale.US);
	    this.namespaceId = id.split("_")[0].toUpperCase(Locale.US);
	    this.instanceId = id.split("_")[1].toUpperCase(Locale.US) + id.split("_")[2].toUpperCase(Locale.US);
	    this.rssi = rssi;
	    this.battery = battery;
	    this.distance = distance;
	}
	
	public ScannedEddystone(CyPhyEddystoneUID beacon) {
		// The encrypted id is kept exactly as returned and is not uppercased, while namespaceId
		// and instanceId are. It must still contain at least two underscores for the split.
		this.id = beacon.getEncryptedId();
	    this.namespaceId = id.split("_")[0].toUpperCase(Locale.US);
	    this.instanceId = id.split("_")[1].toUpperCase(Locale.US) + id.split("_")[2].toUpperCase(Locale.US);
	    this.rssi = String.valueOf(beacon.mRssi);
	    this.battery = String.valueOf(beacon.mBattery);
	    this.distance = String.valueOf(Utility.calculateDistance(-66, beacon.mRssi, 0));
	}
	
	/**
	 * Compares ids with a case-sensitive String.equals, so "AB_CD_EF" and "ab_cd_ef" are different
	 * beacons here.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ScannedEddystone) {
			return (this.id.equals(((ScannedEddystone) o).id));
		} else {
			return false;
		}
	}

	/**
	 * Consistent with equals, since both depend only on id.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	/**
	 * Removes every record held by the detector instance obtained under the "CyPhySDK" name; it
	 * does not touch the database caches read by the methods below.
	 */
	public static void updateBeaconContent() {
		CPMultiBeaconDetector.getInstance("CyPhySDK").removeAllRecords();
	}
	
	/**
	 * Builds the popup redirect link from the currently selected cloud base, the beacon id as
	 * stored (case included) and the global project id. For example, id "AB_CD_EF" gives base +
	 * "cms/api/redirect/ibeacon-ad.php?eddystone=AB_CD_EF&projectId=" + project id.
	 */
	public static String getPushPopupLink(@NonNull ScannedEddystone sb) {
		return cloudName[CyPhy.getCurrentDomain()] 
				+ "cms/api/redirect/ibeacon-ad.php?eddystone=" 
				+ sb.id + "&projectId=" 
				+ CyPhy.mProjectId;
	}
	
	/**
	 * Builds push content from cached data only, with no network call. The order is: playlist
	 * record exists, playlist text is usable, the JSON parses, the cover media id is set, the
	 * media record is found, and the media JSON parses. Each failed step throws an IOException
	 * naming the beacon.
	 */
	public static CyPhyDat getPushContent(Context context, ScannedEddystone sb) 
			throws IOException {
		// Starts at -1 so that an exception from the lookup, which is swallowed, is treated the
		// same as a missing record.
		Long id = (long) -1;
		
		try {
			id = CyPhyDatabaseHandler.getInstance().isCPListExist(
					"a@12345678", context, sb.id.toLowerCase(Locale.US));
		} catch (Exception e) {	}
		
		if (id < 0) {
			throw new IOException("Beacon#" + sb.id 
					+ " not exist in your project / content not found in cloud");
		}
		
		// Cache keys are the lowercased beacon id, while the file path further down uses the
		// uppercased id.
		String list = CyPhyDatabaseHandler.getInstance().
				getSpecificCPListRecord("a@12345678", context, sb.id.toLowerCase(Locale.US)).getData();
		
		// A playlist whose area1 is an empty JSON array has no slideshow to read, so it is
		// rejected before parsing.
		if (list == null || list.length() <= 0 ||  list.contains("\"area1\":[]")) {
			throw new IOException("Beacon#" + sb.id  + " playlist file invalid");
		}
		
		NewBeaconData listData = new Gson().fromJson(list, NewBeaconData.class);
		if (listData == null) {
			throw new IOException("Beacon#" + sb.id  + " playlist data not parsable");
		}
		
		CPMedia datId;
		if (listData.playlistCover == null || listData.playlistCover.mediaId == null) {
			throw new IOException("Beacon#" + sb.id  + " playlist cover not set");
		}
		
		// Only the first slideshow of area1 is searched, using the playlist's dragX and that
		// slideshow's eventId to form the media record key.
		datId = findDat(context, listData.area1.slideshow.get(0).steps, listData.playlistCover.mediaId, 
				listData.dragX, listData.area1.slideshow.get(0).eventId);
		
		if (datId == null) {
			throw new IOException("Beacon#" + sb.id  + " playlist cover file not found");
		}
		
		String res = datId.getData();
        // Turns an empty url string into an empty JSON object before parsing into LogMedia, so the
        // url value is always an object in the text Gson reads.
        LogMedia mediaData = new Gson().fromJson(res.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
		if (mediaData == null) {
			throw new IOException("Beacon#" + sb.id  + " media data not parsable");
		}
		
		
		CyPhyDat dat = new CyPhyDat();
		dat.physicalContent_es = sb;

		DraggedMedia media = new DraggedMedia();
		// The playlist path is keyed by the uppercased beacon id, e.g. "ab_cd_ef" gives PATH_DRAG
		// + "AB_CD_EF.playlist".
		media.setFilePath(Constants.PATH_DRAG + sb.id.toUpperCase(Locale.US) + ".playlist");
		media.mediaType = "Beacon";
		media.mediaDel = mediaData.getDel();
		media.mediaDesc = mediaData.getDesc();
		media.mediaEvent = mediaData.getEvent();
		media.mediaEventBreakTime = mediaData.getBreakTime();
		media.mediaEventId = mediaData.getEventId();
		media.mediaEventType = mediaData.getEventType();
		media.mediaEventGps = mediaData.getEventGps();
		
		media.mediaDeviceGps = mediaData.getDeviceGps();
		media.mediaGPSLat = mediaData.getGPSLat();
		media.mediaGPSLong = mediaData.getGPSLong();
		
		media.setHash(mediaData.getHash());
		media.mediaInfoEmail = mediaData.getInfoEmail();
		media.mediaInfoLink = mediaData.getInfoLink();
		media.mediaInfoSMS = mediaData.getInfoSMS();
		media.mediaLoc = mediaData.getLoc();
        // Both preview helpers re-read and re-parse the same playlist record. They match datId's
        // image id against the slideshow steps to pick a prefix plus a drag or img value, and they
        // return "" on any miss.
        media.mediaPreviewImagePath = getImgUrlPath(context, datId.getDatId(), sb.id);
        media.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, datId.getDatId(), sb.id);
		media.mediaShMode = mediaData.getShMode();
		media.mediaTag = mediaData.getTag();
		media.mediaTelNo = mediaData.getTelNo();
		media.mediaURL = Tools.parseUrl(context, mediaData.getURL());		
		media.mMediaId = mediaData.getMediaId();
		media.mDevice = mediaData.getDevice();
		media.mDatPath = datId.getDatId();
		media.mDestination = mediaData.getDestination();
		media.mShareId = mediaData.getShareId();
		media.mImageId = mediaData.getImageId();
		media.mediaEventBreakTime = mediaData.getBreakTime();
		
		// Starts as an empty list even when the playlist has no messages, so callers can iterate
		// it without a null check.
		media.mediaPopupArray = new ArrayList<>();
		if (listData.message != null && listData.message.size() > 0) {
			for (NewBeaconData.Message ms : listData.message) {
				//For push popup display
				DraggedMedia.Popup item = media.new Popup ();
				item.period = ms.period;
				item.type = ms.type;
				item.url = ms.url;
				media.mediaPopupArray.add(item);
			}
		}
		
		// Copies what the media record says to do after the drag, and after how many seconds.
		media.action = mediaData.getDragAction();
		media.actionTime = mediaData.getDragActionAfterSec();

		dat.mediaContent = media;
		// Range is copied as the raw playlist string, with no parsing.
		dat.range = listData.ibRange;
		
		// A missing or empty counter gives 99999 as the daily limit. A non-numeric counter throws
		// NumberFormatException, not IOException.
		dat.repushLimitPerDay = String.valueOf(
				listData.counter != null && listData.counter.length() > 0 ? 
						Integer.parseInt(listData.counter) : 99999);
		// pushPeriod is in minutes and is converted to whole milliseconds, with the cast
		// truncating before the multiply by 1000. For example, "2.5" gives (long)150.0 * 1000 =
		// "150000", and a missing value gives "120000", which is two minutes.
		dat.repushTimeInMs = String.valueOf(
				listData.pushPeriod != null && listData.pushPeriod.length() > 0 ? 
						(long) (Double.parseDouble(listData.pushPeriod)
						* 60.0) * 1000L : 120000L);

		return dat;
	}

	/**
	 * Returns the .dat path for the first step whose media id matches, or "" when none does. For
	 * example, a matching imgId "42" with no drag value gives PATH_DRAG + "42_361.dat".
	 */
	public static String findFilePath(List<NewBeaconData.Step> steps, String mediaId, String slideshowDrag) {
		String res;
		// A null or empty drag value falls back to "361", the same default the other lookup
		// helpers use.
		if (slideshowDrag == null || slideshowDrag.length() <= 0) {
			slideshowDrag = "361";
		}
		
		for (int i = 0; i < steps.size(); i++) {
			// A step with child steps is matched only by its first child, and the loop never looks
			// at later children.
			if (steps.get(i).steps != null && steps.get(i).steps.size() > 0) {			
				if (mediaId.equals(steps.get(i).steps.get(0).mediaId)) {
					res = Constants.PATH_DRAG + steps.get(i).steps.get(0).imgId + "_" + slideshowDrag + ".dat";
					return res;
				}
			} else {
				if (mediaId.equals(steps.get(i).mediaId)) {
					res = Constants.PATH_DRAG + steps.get(i).imgId + "_" + slideshowDrag + ".dat";
					return res;
				}
			}
		}
		return "";
	}

	/**
	 * Looks up the cached media record whose key is eventId_imgId_drag for the first step matching
	 * mediaId. The step-matching rules are the same as findFilePath.
	 */
	public static CPMedia findDat(Context context, List<NewBeaconData.Step> steps, String mediaId, String slideshowDrag, String eventId) {
		if (slideshowDrag == null || slideshowDrag.length() <= 0) {
			slideshowDrag = "361";
		}
		
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).steps != null && steps.get(i).steps.size() > 0) {			
				if (mediaId.equals(steps.get(i).steps.get(0).mediaId)) {
					// A failed database lookup is swallowed and the loop goes on to later steps. A
					// lookup that returns null without throwing is returned straight away.
					try {
						CPMedia cpm = CyPhyDatabaseHandler.getInstance().
								getSpecificCPMediaRecord(
										"a@12345678", context, eventId + "_" + steps.get(i).steps.get(0).imgId + "_" + slideshowDrag);
						return cpm;
					} catch (Exception e) {
						//continue
					}
				}
			} else {
				if (mediaId.equals(steps.get(i).mediaId)) {
					try {
						CPMedia cpm =  CyPhyDatabaseHandler.getInstance().
								getSpecificCPMediaRecord(
										"a@12345678", context, eventId + "_" + steps.get(i).imgId + "_" + slideshowDrag);
						return cpm;
					} catch (Exception e) {
						//continue
					}
				}
			}
		}
		// No step matched, or every matching lookup threw; getPushContent and getDragContent2 turn
		// this into an IOException.
		return null;
	}
    
    
    /**
     * Same matching as the other findFilePath, but it builds an absolute path under a per-project
     * drag folder instead of Constants.PATH_DRAG.
     */
    public static String findFilePath(String projectId, List<NewBeaconData.Step> steps, String mediaId, String slideshowDrag) {
        // When external storage is mounted, NON_CACHE_PATH is placed under its root; otherwise
        // NON_CACHE_PATH is used on its own.
        String path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) 
                    ? Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.NON_CACHE_PATH : Constants.NON_CACHE_PATH;
        // For example, project "p1", imgId "42" and drag "361" give path + "/drag/p1/42_361.dat".
        String dragPath = path + "/drag/" + projectId + "/";
        
		String res;
		if (slideshowDrag == null || slideshowDrag.length() <= 0) {
			slideshowDrag = "361";
		}
		
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).steps != null && steps.get(i).steps.size() > 0) {			
				if (mediaId.equals(steps.get(i).steps.get(0).mediaId)) {
					res = dragPath + steps.get(i).steps.get(0).imgId + "_" + slideshowDrag + ".dat";
					return res;
				}
			} else {
				if (mediaId.equals(steps.get(i).mediaId)) {
					res = dragPath + steps.get(i).imgId + "_" + slideshowDrag + ".dat";
					return res;
				}
			}
		}
		return "";
	}

	/**
	 * Same matching as the other findDat, but the record key is imgId_drag with no event id
	 * prefix, so it finds records stored under that shorter key.
	 */
	public static CPMedia findDat(String projectId, Context context, List<NewBeaconData.Step> steps, String mediaId, String slideshowDrag) {
		if (slideshowDrag == null || slideshowDrag.length() <= 0) {
			slideshowDrag = "361";
		}
		
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).steps != null && steps.get(i).steps.size() > 0) {			
				if (mediaId.equals(steps.get(i).steps.get(0).mediaId)) {
					try {
						CPMedia cpm = CyPhyDatabaseHandler.getInstance().
								getSpecificCPMediaRecord(
										"a@12345678", context, steps.get(i).steps.get(0).imgId + "_" + slideshowDrag);
						return cpm;
					} catch (Exception e) {
						//continue
					}
				}
			} else {
				if (mediaId.equals(steps.get(i).mediaId)) {
					try {
						CPMedia cpm =  CyPhyDatabaseHandler.getInstance().
								getSpecificCPMediaRecord(
										"a@12345678", context, steps.get(i).imgId + "_" + slideshowDrag);
						return cpm;
					} catch (Exception e) {
						//continue
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the preview (drag) image URL for the media whose dat id is given, or "" if the
	 * playlist is missing, invalid or holds no matching step.
	 */
	private static String getImgUrlPath(Context context, String imgId, String eddystone) {
		String list = "";
        try {
        	CPList listData = CyPhyDatabaseHandler.getInstance().
        			getSpecificCPListRecord("a@12345678", context, eddystone.toLowerCase(Locale.US));

        	// A missing record gives "", which the check below returns as "" before any parsing.
        	list = listData == null ? "" : listData.getData();
            
        } catch (Exception e) {
        	return "";
		}
        
        if (list == null || list.length() <= 0 ||  list.contains("\"area1\":[]")) {
        	return "";
        }
        
        // The parsed playlist must have area1 with at least one slideshow; otherwise the field
        // access below throws, and nothing here catches it.
        NewBeaconData data = new Gson().fromJson(list, NewBeaconData.class);
        
        String id = imgId;
        // A dat id is eventId_imgId_dragX: the preview, like the large image below, matches the
        // image id.
        if (id.contains("_")) {
        	id = id.split("_")[1];
        }
        
        // Steps without children are matched on their own imgId; steps with children are matched
        // only on their first child's imgId.
        for (int i = 0; i < data.area1.slideshow.get(0).steps.size(); i++) {
        	if (data.area1.slideshow.get(0).steps.get(i).steps == null) {
        		if (data.area1.slideshow.get(0).steps.get(i).imgId.equals(id)) {
        			return data.area1.slideshow.get(0).steps.get(i).prefix + data.area1.slideshow.get(0).steps.get(i).drag;
        		}
        	} else {
        		if (data.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(id)) {
        			return data.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix 
        					+ data.area1.slideshow.get(0).steps.get(i).steps.get(0).drag;
        		} 
        	}
        }
        return "";
	}
	
	/**
	 * Mirrors getImgUrlPath but returns prefix plus the large img value instead of the drag value.
	 */
	private static String getLargeImgUrlPath(Context context, String imgId, String eddystone) {
		String list = "";
        try {
        	// A missing record surfaces as a NullPointerException from getData(); the catch turns
        	// it into "".
        	list = CyPhyDatabaseHandler.getInstance().
					getSpecificCPListRecord("a@12345678", context, eddystone.toLowerCase(Locale.US)).getData();
			
        } catch (Exception e) {
        	return "";
		}
        
        if (list == null || list.length() <= 0 ||  list.contains("\"area1\":[]")) {
        	return "";
        }
        
        NewBeaconData data = new Gson().fromJson(list, NewBeaconData.class);
        
        String id = imgId;
        if (id.contains("_")) {
        	id = id.split("_")[1];
        }

        for (int i = 0; i < data.area1.slideshow.get(0).steps.size(); i++) {
        	if (data.area1.slideshow.get(0).steps.get(i).steps == null) {
        		if (data.area1.slideshow.get(0).steps.get(i).imgId.equals(id)) {
        			return data.area1.slideshow.get(0).steps.get(i).prefix + data.area1.slideshow.get(0).steps.get(i).img;
        		}
        	} else {
        		if (data.area1.slideshow.get(0).steps.get(i).steps.get(0).imgId.equals(id)) {
        			return data.area1.slideshow.get(0).steps.get(i).steps.get(0).prefix 
        					+ data.area1.slideshow.get(0).steps.get(i).steps.get(0).img;
        		} 
        	}
        }
        return "";
	}
	
	/**
	 * Refreshes the cached playlist when needed, then builds content from the cache. If a record
	 * exists, the cpp2 endpoint is asked for the cloud's playlist details and compared with the
	 * cache. If anything differs, or the check could not run, deviceDetailsApi2 is fetched and
	 * every beacon id it lists is stored. Finally the cache is read as in getPushContent.
	 */
	public static CyPhyDat getDragContent2(Context context, ScannedEddystone sb) 
			throws IOException {
		String list = "";
		String url = cloudName[CyPhy.getCurrentDomain()] + "cms/api/cpp2.php";
        // Starts true, so a missing cache, a failed request or any exception in the comparison
        // leads to a refetch.
        boolean needUpdate = true;
        // Set from the first step of a device in the cloud response, and later used to pick the
        // media record in place of the playlist cover.
        String currentMediaId = null;
 		CustomHttpURLConnection conn = null;
		
        // Only a positive id runs the staleness check. Zero or -1 skip straight to the refetch
        // because needUpdate is still true.
        Long dbId = (long) -1;
        
        try {
        	dbId = CyPhyDatabaseHandler.getInstance().isCPListExist(
                    "a@12345678", context, sb.id.toLowerCase(Locale.US));
        } catch (Exception e) { }
        
        // Compare the cached playlist with the cloud to decide whether it must be refreshed
        if (dbId > 0)  {
	        // The whole comparison sits in one try block. Any exception, such as a null cached
	        // domain or an empty steps list, is swallowed and leaves needUpdate at its last value.
	        String action = "get";
	        try {				
	            String response = "";
		        HashMap<String, String> urlParams = new HashMap<>();
		        urlParams.put("ibeaconId", sb.id);
		        urlParams.put("action", action); 
		        urlParams.put("type", "android"); //OS;
		        urlParams.put("user_mac", Tools.getMacAddress(context));
		        urlParams.put("mode", "1");
		        urlParams.put("battery", sb.battery + ",");
		        urlParams.put("sdk_version", "android_" + CyPhy.getVersion());
		        try {
		        	// The project id comes from the first stored user record. When there is none,
		        	// the exception is swallowed and the parameter is left out.
		        	UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context)
		        			.get(0);
		        	urlParams.put("projectId", user.getProjectId());
		        } catch (Exception e) {}
		       
				conn = new CustomHttpURLConnection(url, "GET", urlParams);
		        conn.establish(); 
		        
		        int resposeCode = conn.getResponseCode();
		        
				// Only HTTP 200 is examined. Any other code leaves needUpdate true.
				if (resposeCode == 200) {
					response = conn.getResponse();
					boolean isValid = true;
					// A null, empty, blank or "code":"404" response counts as invalid and forces a
					// refetch.
					if (response == null || response.length() <= 0) {
						isValid = false;
					} else if (response.equals("") || response.contains("\"code\":\"404\"") || response.trim().length() <= 0) {
						isValid = false;
					}
					
					if (!isValid) {
						needUpdate = true;
					} else {
						// The regex replacements drop every empty url pair and turn an empty area1
						// array into an empty object, so the JSON fits DeviceDetailsObject. For
						// example, {"a":1,"url":""} becomes {"a":1}.
						response = response.replaceAll(",\"url\":\"\"", "")
								.replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}");
						
						DeviceDetailsObject deviceDetails = new Gson().fromJson(response, DeviceDetailsObject.class);
						if (deviceDetails != null && deviceDetails.devices != null && deviceDetails.devices.size() > 0) {
							for (DeviceDetailsObject.Device device : deviceDetails.devices) {
								// Devices without a slideshow or without an id are skipped, so the
								// cloud values are read only from complete entries.
								if (device == null || device.area1 == null || device.area1.slideshow == null || device.area1.slideshow.size() <= 0) {
									continue;
								}
								String ibeaconId = device.ibeaconId;
								if (ibeaconId == null || ibeaconId.length() <= 0) {
									continue;
								}
								
								String cppPlaylistId = device.area1.slideshow.get(0).playlistId;
								String cppUpdateTime = device.area1.slideshow.get(0).playlistUpdatedTime;
								String cppBreakTime = device.area1.slideshow.get(0).breakTime;
								String cppPrPeriod = device.repushMins;
								String cppPopupCount = device.rePushTimes;
								String cppDeviceUpdateTime = device.lastUpdate;
								String cppRange = device.ibRange;
								
								// Uses the first step itself when it has no children, otherwise
								// its first child. An empty steps list throws and is swallowed.
								if (device.area1.slideshow.get(0).steps.get(0).steps == null) {
									currentMediaId = device.area1.slideshow.get(0).steps.get(0).mediaId;
								} else {
									currentMediaId = device.area1.slideshow.get(0).steps.get(0).steps.get(0).mediaId;
								}

								String[] ibeaconidArray;
								
								// One device entry may serve several beacons as a comma-separated
								// id list.
								if (ibeaconId.contains(",")) {
									ibeaconidArray = ibeaconId.split(",") ;
								} else {
									ibeaconidArray = new String[] {ibeaconId};
								}
								
								if (ibeaconidArray != null && ibeaconidArray.length > 0) {
									// Each pass compares the cache for sb.id, whatever the loop
									// value is, and overwrites needUpdate. The last device and id
									// processed therefore decide the result.
									for (String ibeacon : ibeaconidArray) {
										if (dbId < 0) {
											needUpdate = true;
										} else {
											CPList listData = CyPhyDatabaseHandler.getInstance().
							        					getSpecificCPListRecord(
							        							"a@12345678", context, sb.id.toLowerCase(Locale.US));
								        	String cachedPlaylist = listData == null ? null : listData.getData();
											
										    // A missing, blank or empty-area1 cached playlist
										    // cannot be compared, so it forces a refetch.
										    if (cachedPlaylist == null || cachedPlaylist.trim().length() <= 0 
					        			        		|| cachedPlaylist.contains("\"area1\":[]")) {
					        			        needUpdate = true;
					        			    } else {
					        			        NewBeaconData cachedData = new Gson().fromJson(cachedPlaylist, NewBeaconData.class);
					        			        if (cachedData == null || cachedData.area1 == null 
					        			        		|| cachedData.area1.slideshow == null || cachedData.area1.slideshow.size() <= 0) {
					        			        	needUpdate = true;
					        			        } else {
							        			    String currentDomain = cachedData.domain;
							        			    String currentPlaylistId = cachedData.area1.slideshow.get(0).playlistId;
							        			    String currentUpdateTime = cachedData.area1.slideshow.get(0).playlistUpdatedTime;
							        			    String currentBreakTime = cachedData.area1.slideshow.get(0).breakTime;
							        			    String currentPrPeriod = cachedData.pushPeriod;
							        			    String currentPopupCount = cachedData.counter;
							        			    String currentRange = cachedData.ibRange;
							        			    String currentDeviceUpdateTime = cachedData.lastUpdate;
							        			    
							        			    // The checks run in order and stop at the first
							        			    // difference. Domain must be "1", and device update
							        			    // time, playlist update time and playlist id must
							        			    // match exactly; these four throw if the cached
							        			    // value is null.
							        			    if (!currentDomain.equals("1")) {
							        			    	needUpdate = true;
							        			    } else if (!currentDeviceUpdateTime.equals(cppDeviceUpdateTime)) {
							        			    	needUpdate = true;
							        			    } else if (!currentUpdateTime.equals(cppUpdateTime)) {
							        			    	needUpdate = true;
							    				    } else if (!currentPlaylistId.equals(cppPlaylistId)) {
							        			    	needUpdate = true;
							        			    } else if (currentBreakTime != null && cppBreakTime != null && !currentBreakTime.equals(cppBreakTime)) {
							        			    	needUpdate = true;
							        			    } else if (currentPrPeriod != null && cppPrPeriod != null && !currentPrPeriod.equals(cppPrPeriod)) {
							        			    	needUpdate = true;
							        			    } else if (currentPopupCount != null && cppPopupCount != null && !currentPopupCount.equals(cppPopupCount)) {
							        			    	needUpdate = true;
							        			    } else if (currentRange != null && cppRange != null && !currentRange.equals(cppRange)) {
							        			    	needUpdate = true;
							        			    } else {
							        			    	// Only when every check passes is the refetch
							        			    	// skipped.
							        			    	needUpdate = false;
							        			    }
					        			        }
					        			    }
										}
									}
								}	
							}
						}
					}
				}
	        } catch (Exception e) { 
	        	
	        } finally {
	        	// The connection is released on every path, including after a swallowed exception.
	        	if (conn != null) {
	        		conn.release();
	        	}
	        	conn = null;
			}
        }
        
        // The refetch goes to the cloud that getCurrentDomain() selects.
        if (needUpdate) {
            // Stays null on a non-200 code or any exception, and nothing is then stored. The later
            // cache check decides whether the call still succeeds.
            DeviceDetailsObject deviceDetails = null;
            CustomHttpURLConnection detailsConn = null;
	        try {
	            String response = "";
	            HashMap<String, String> urlParam = new HashMap<>();
	            urlParam.put("ibeaconId", sb.id);
	            urlParam.put("action", "get");
	            urlParam.put("sdk_version", "android_" + CyPhy.getVersion());
	            try {
		        	UserRecord user = CyPhyDatabaseHandler.getInstance().getAllUserRecord("a@12345678", context)
		        			.get(0);
		        	urlParam.put("projectId", user.getProjectId());
		        } catch (Exception e) {}
				
                // Unlike the cpp2 check, this request sends no MAC, mode, battery or OS
                // parameters.
                detailsConn = new CustomHttpURLConnection(cloudName[CyPhy.getCurrentDomain()]+ "cms/api/deviceDetailsApi2.php", "GET", urlParam);
	            detailsConn.establish();
	            if (detailsConn.getResponseCode() == 200) { // successful

	            	response = detailsConn.getResponse();
	            	
	            	// Applies the same url and area1 normalization as the staleness check before
	            	// parsing.
	            	deviceDetails = new Gson().fromJson(
							response.replaceAll(",\"url\":\"\"", "")
							.replaceAll("\"area1\":\\[\\]", "\"area1\":\\{\\}"), 
							DeviceDetailsObject.class);
	            } else {
	            	deviceDetails = null;
	            }
	        } catch (Exception e) {
	        	deviceDetails = null;
        	} finally {
        		if (detailsConn != null) {
        			detailsConn.release();
        		}
        	}
	        
        	if (deviceDetails != null && deviceDetails.devices != null && deviceDetails.devices.size() > 0) {
    	        for (DeviceDetailsObject.Device device : deviceDetails.devices) {
    	        	
    	        	// A device whose area1 is null cannot produce a playlist and is skipped.
    	        	if (device.area1 == null) {
    	        		continue;
    	        	} else {
    	        		String ibeaconIds = device.ibeaconId;
    	        		// The device is re-serialized with Gson and empty url pairs are stripped
    	        		// again. The same JSON text is then stored for every beacon id the device
    	        		// lists.
    	        		list = new Gson().toJson(device).replaceAll(",\"url\":\"\"", "");
    	        		
    	        		
    					if (ibeaconIds != null && ibeaconIds.length() > 0) {
    						// Ids are split on commas with no trimming, so spaces around an id
    						// stay in the cache key.
    						String[] ids = ibeaconIds.split(",");
    						if (ids != null && ids.length > 0) {
        						for (String singleIB : ids) {
        							if (device.area1 != null && device.area1.slideshow != null && device.area1.slideshow.size() > 0) {
        								// The playlist is stored under the lowercased id, matching
        								// the lowercased keys used by every cache read in this
        								// class.
        								Tools.insertCPList(context, list, singleIB.toLowerCase(Locale.US));
        					    		// Passes the first slideshow's steps and event data, the
        					    		// device's drag value, whether cpp is present, and the
        					    		// domain, so Tools can create the media records that
        					    		// findDat looks up later.
        					    		Tools.parseDat(context, device.area1.slideshow.get(0).steps, 
        											device.dragX, 
        											device.cpp != null, 
        											device.device, 
        											device.area1.slideshow.get(0).eventId, 
        											device.area1.slideshow.get(0).event, 
        											device.area1.slideshow.get(0).eventTime, 
        											device.area1.slideshow.get(0).eventType, 
        											device.area1.slideshow.get(0).eventGps, 
        											device.domain, 
        											device.area1.slideshow.get(0).deviceGps, 
    												device.area1.slideshow.get(0).breakTime);
        								
        							}
        						}
    						}
    					}
    	        		
    	        	}
    	        }
        		
        	}
        }

        // Queried again because the refetch above may have created the record; an exception again
        // leaves the earlier value.
        try {
			dbId = CyPhyDatabaseHandler.getInstance().isCPListExist(
			        "a@12345678", context, sb.id.toLowerCase(Locale.US));
		} catch (Exception e) { }
		
		// Only a negative id fails here, while zero is accepted.
		if (dbId < 0) {
			throw new IOException("Beacon#" + sb.id 
					+ " not exist in your project / content not found in cloud");
		}
		
		// From here on the steps are the same as in getPushContent: read, validate and parse the
		// playlist, find the media record, then copy it into a DraggedMedia.
		CPList listData = CyPhyDatabaseHandler.getInstance().
    			getSpecificCPListRecord(
    					"a@12345678", context, sb.id.toLowerCase(Locale.US));
    	list = listData == null ? null : listData.getData();
		
		if (list == null || list.length() <= 0 ||  list.contains("\"area1\":[]")) {
			throw new IOException("Beacon#" + sb.id  + " playlist file invalid");
		}
		
		NewBeaconData playlistData = new Gson().fromJson(list, NewBeaconData.class);
		if (playlistData == null) {
			throw new IOException("Beacon#" + sb.id  + " playlist data not parsable");
		}
		
		CPMedia datId;
		// When the cloud response named a media id it takes priority; otherwise the playlist cover
		// is used.
		if (currentMediaId != null) {
			// The media id comes from the last device examined in the staleness check, which may
			// differ from the playlist cover.
			datId = findDat(context, playlistData.area1.slideshow.get(0).steps, currentMediaId, 
					playlistData.dragX, playlistData.area1.slideshow.get(0).eventId);
		} else {
			if (playlistData.playlistCover == null || playlistData.playlistCover.mediaId == null) {
				throw new IOException("Beacon#" + sb.id  + " playlist cover not set");
			}
			datId = findDat(context, playlistData.area1.slideshow.get(0).steps, playlistData.playlistCover.mediaId, 
					playlistData.dragX, playlistData.area1.slideshow.get(0).eventId);
		}
		if (datId == null) {
			throw new IOException("Beacon#" + sb.id  + " playlist cover file not found");
		}
		
		// Both the selected media record and its JSON are required; the same empty-url rewrite as
		// getPushContent is applied before parsing.
		String mediaDat = datId.getData();
		LogMedia mediaData = new Gson().fromJson(mediaDat.replace("\"url\":\"\"", "\"url\":{}"), LogMedia.class);
		if (mediaData == null) {
			throw new IOException("Beacon#" + sb.id  + " media data not parsable");
		}
		
		
		CyPhyDat dat = new CyPhyDat();
		dat.physicalContent_es = sb;

		DraggedMedia media = new DraggedMedia();
		// The file path uses the uppercased id, while the preview helpers below receive the
		// lowercased id.
		media.setFilePath(Constants.PATH_DRAG + sb.id.toUpperCase(Locale.US) + ".playlist");
		media.mediaType = "Beacon";
		media.mediaDesc = mediaData.getDesc();
		media.mediaEvent = mediaData.getEvent();
		media.mediaEventId = mediaData.getEventId();
		media.mediaEventType = mediaData.getEventType();
		media.mediaEventGps = mediaData.getEventGps();
		
		media.mediaDeviceGps = mediaData.getDeviceGps();
		media.mediaGPSLat = mediaData.getGPSLat();
		media.mediaGPSLong = mediaData.getGPSLong();
		
		media.mediaDel = mediaData.getDel();
		media.setHash(mediaData.getHash());
		media.mediaInfoEmail = mediaData.getInfoEmail();
		media.mediaInfoLink = mediaData.getInfoLink();
		media.mediaInfoSMS = mediaData.getInfoSMS();
		media.mediaLoc = mediaData.getLoc();
        // Both helpers lowercase the id themselves, so the extra lowercasing here gives the same
        // cache key as in getPushContent.
        media.mediaPreviewImagePath = getImgUrlPath(context, datId.getDatId(), sb.id.toLowerCase(Locale.US));
        media.mediaPreviewLargeImagePath = getLargeImgUrlPath(context, datId.getDatId(), sb.id.toLowerCase(Locale.US));
		media.mediaShMode = mediaData.getShMode();
		media.mediaTag = mediaData.getTag();
		media.mediaTelNo = mediaData.getTelNo();
		media.mediaURL = Tools.parseUrl(context, mediaData.getURL());		
		media.mMediaId = mediaData.getMediaId();
		media.mDevice = mediaData.getDevice();
		media.mDatPath = datId.getDatId();
		media.mDestination = mediaData.getDestination();
		media.mShareId = mediaData.getShareId();
		media.mImageId = mediaData.getImageId();
		media.mediaEventBreakTime = mediaData.getBreakTime();
		
		
		media.action = mediaData.getDragAction();
		media.actionTime = mediaData.getDragActionAfterSec();

		dat.mediaContent = media;
		dat.range = playlistData.ibRange;
		
		// Same default of 99999 and the same parse rules as getPushContent.
		dat.repushLimitPerDay = String.valueOf(
				playlistData.counter != null && playlistData.counter.length() > 0 ? 
						Integer.parseInt(playlistData.counter) : 99999);
		// Unlike getPushContent, the arithmetic stays in double, so the string has a decimal part.
		// For example, "2.5" gives "150000.0", and a missing value gives "120000.0".
		dat.repushTimeInMs = String.valueOf(
				playlistData.pushPeriod != null && playlistData.pushPeriod.length() > 0 ? 
						Double.parseDouble(playlistData.pushPeriod)
						* 60.0 * 1000.0 : 120000.0);

		return dat;

	}
	
	/**
	 * Builds content from one POST to the d.php endpoint with no cache read or write. A non-200
	 * code or an empty body throws IOException, and every value comes from the response's current
	 * details entry.
	 */
	@RequiresPermission("android.permission.INTERNET")
	public static CyPhyDat getDragContent(Context context, ScannedEddystone sb) 
			throws IOException {
		CustomHttpURLConnection conn = null;
		// The endpoint is resolved at call time, so a prior setDomainDynamic or a domain switch
		// changes where this request goes.
		String url = cloudName[CyPhy.getCurrentDomain()] + "cms/api/d.php";
        
        HashMap<String, String> params = new  HashMap<>();
        params.put("ibeaconId", sb.id);
        params.put("action", "get");
        params.put("sdk_version", "android_" + CyPhy.getVersion());
        try {
        	// The connection is opened before the try so that the finally block can release it on
        	// every path.
        	conn = new CustomHttpURLConnection(url, "POST");
        	conn.addParams(params);
            conn.establish();
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) { // successful
            	String response = conn.getResponse();
				// An empty body fails here. The only rewrite is removing empty url pairs, and no
				// area1 normalization is applied.
				if (response == null || response.length() <= 0) {
					throw new IOException("Fail to retrieve drag content, response = null");
				} else {
					if (response.contains(",\"url\":\"\"")) {
						response = response.replace(",\"url\":\"\"", "");
					}
				}
				
				// The same text is parsed twice: as a raw JsonObject only to read ibRange, and as
				// ResponseDragDat for everything else.
				JsonParser parse = new JsonParser();
				JsonObject json = parse.parse(response).getAsJsonObject();
				
				ResponseDragDat dragResponse = new Gson().fromJson(response, ResponseDragDat.class);

				CyPhyDat dat = new CyPhyDat();
				dat.physicalContent_es = sb;
	
				DraggedMedia media = new DraggedMedia();
				media.setFilePath(Constants.PATH_DRAG + sb.id.toUpperCase(Locale.US) + ".playlist");
				media.mediaType = "Beacon";
				media.mediaDesc = dragResponse.detail.getContent().getDetails().getCurrent().description;
				media.mediaDel = dragResponse.detail.getContent().getDetails().getCurrent().del;
				media.mediaEvent = dragResponse.detail.getContent().eventName;
				media.mediaEventId = dragResponse.detail.getContent().eventId;
				media.mediaEventType = dragResponse.detail.getContent().eventType;
				
        		String latitude = "";
        		String longitude = "";
				// GPS is a "lat:long" string. For example, "12.3:45.6" gives lat "12.3" and long
				// "45.6"; a value without a colon leaves both empty.
				if (dragResponse.detail.getContent().getDetails().getCurrent().gps != null
        				&& dragResponse.detail.getContent().getDetails().getCurrent().gps.contains(":")) {
        			latitude = dragResponse.detail.getContent().getDetails().getCurrent().gps.split(":")[0];
        			longitude = dragResponse.detail.getContent().getDetails().getCurrent().gps.split(":")[1];
        		}
        		
        		media.mediaGPSLat = latitude;
        		media.mediaGPSLong = longitude;
        		
				// A null or empty hash becomes "", so the stored hash is never null.
				media.setHash(dragResponse.detail.getContent().getDetails().getCurrent().hashDrag != null 
						&& dragResponse.detail.getContent().getDetails().getCurrent().hashDrag.length() > 0 ? 
								dragResponse.detail.getContent().getDetails().getCurrent().hashDrag : "");
				String infoMail = "";
				String infoLink = "";
				String infoSMS = "";
				// Only one of email, SMS or link is filled. A "mailto:" value wins over "sms:",
				// the prefix is removed, and anything else is kept whole as the link; for example,
				// "sms:12345" gives SMS "12345".
				if (dragResponse.detail.getContent().getDetails().getCurrent().info != null) {
					if (dragResponse.detail.getContent().getDetails().getCurrent().info.contains("mailto:")) {
						infoMail = dragResponse.detail.getContent().getDetails().getCurrent().info.replace("mailto:", "");
					} else if (dragResponse.detail.getContent().getDetails().getCurrent().info.contains("sms:")) {
						infoSMS = dragResponse.detail.getContent().getDetails().getCurrent().info.replace("sms:", "");
					} else {
						infoLink = dragResponse.detail.getContent().getDetails().getCurrent().info;
					}
				}
				media.mediaInfoEmail = infoMail;
				media.mediaInfoLink = infoLink;
				media.mediaInfoSMS = infoSMS;
				media.mediaLoc = dragResponse.detail.getContent().getDetails().getCurrent().loc;
				media.mediaPreviewImagePath = dragResponse.detail.getContent().getDetails().getCurrent().getUrlIconLink();
				media.mediaPreviewLargeImagePath = dragResponse.detail.getContent().getDetails().getCurrent().getDetailUrlIconLink();
				// Share mode is fixed to "01" instead of being read from the response.
				media.mediaShMode = "01";
				media.mediaTag = dragResponse.detail.getContent().getDetails().getCurrent().tag;
				media.mediaTelNo = dragResponse.detail.getContent().getDetails().getCurrent().telNo;
				// Any "url": key text left inside the url value is removed before Tools.parseUrl
				// reads it.
				media.mediaURL = Tools.parseUrl(context, dragResponse.detail.getContent().getDetails().getCurrent().getUrl().replace("\"url\":", ""));				
				media.mMediaId = dragResponse.detail.getContent().getDetails().getCurrent().mediaId;
				media.mDevice = dragResponse.bindedDevice;
				media.mDatPath = "";
				media.mDestination = "";
				media.mShareId = "";
				
				media.action = dragResponse.detail.getContent().getDetails().getCurrent().dragAction;
				media.actionTime = dragResponse.detail.getContent().getDetails().getCurrent().dragActionAfterSec;
	
				dat.mediaContent = media;
				// ibRange must be present as a primitive, or the JsonObject access throws and the
				// connection is still released by the finally block.
				dat.range = json.get("ibRange").getAsString();
				// Repush limit and period are left empty because this response carries none.
				dat.repushLimitPerDay = "";
				dat.repushTimeInMs = "";
				
				return dat;
            } else {
            	throw new IOException("Fail to retrieve drag content, connection response code = " + responseCode);
            }
            
        } finally {
        	// Runs on success and on every exception, so a connection is never left open.
        	if (conn != null) conn.release();
        }
	}

	/**
	 * Serializes the instance fields with Gson; static fields such as cloudName are left out by
	 * Gson's default settings.
	 */
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
