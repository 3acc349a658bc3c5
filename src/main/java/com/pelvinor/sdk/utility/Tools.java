/*
 * Static helpers that read device state (permission grants, phone radio type, Wi-Fi MAC and IP,
 * last known location) and store server data through the CyPhyDatabaseHandler singleton. parseDat
 * turns step lists into CPMedia rows and insertCPList turns beacon JSON into CPList rows; both
 * pass PREP_DB_KEY and swallow database exceptions, so the caller never learns whether a row was
 * written. writeTxtFile and readTxtFile move whole text files to and from strings. parseUrl
 * rewrites a URL's C query parameter with encoded device details.
 */
package com.pelvinor.sdk.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Base64;

import com.pelvinor.sdk.db.CPList;
import com.pelvinor.sdk.db.CPMedia;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.model.DeviceDetailsObject;
import com.pelvinor.sdk.model.DragDat;
import com.pelvinor.sdk.model.NewBeaconData;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.List;

public class Tools {

	// Access key passed to the database handler
	private static final String PREP_DB_KEY = "a@12345678";

	/**
	 * Shared serializer for step URL objects in parseDat; insertCPList builds its own Gson
	 * instead.
	 */
	private static Gson mGson = new Gson();
	public static boolean checkPermission(Context context, String permission){
		// From M onward the framework Context check is used; earlier releases go through the
		// support library's PermissionChecker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	
			return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		} else {
			return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		}
	}

	public static String getDeviceType(Context mContext) {
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a device without a phone radio gets "4"; every other phone type, GSM or CDMA alike,
		// gets "2".
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return "4";
		} else {
			return "2";
		}
	}

	public static String getMacAddress(Context context) {	
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		// Colons are removed and letters lowercased, so "AA:BB:CC:DD:EE:FF" becomes
		// "aabbccddeeff".
		return info.getMacAddress().replace(":", "").toLowerCase();
	}

	/**
	 * Returns {latitude, longitude} as strings, or null when neither provider has a fix or the
	 * lookup throws, for example when location permission is missing.
	 */
	public static String[] getUserGPS(Context context) {
		String[] GPS = new String[2];
		try {
			LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location mlocation = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (mlocation != null) {
				GPS[0] = String.valueOf(mlocation.getLatitude());
				GPS[1] = String.valueOf(mlocation.getLongitude());
			} else {
				// Falls back to the network provider only when GPS has no cached location.
				mlocation = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (mlocation != null) {
					GPS[0] = String.valueOf(mlocation.getLatitude());
					GPS[1] = String.valueOf(mlocation.getLongitude());
				} else {
					GPS = null;
				}
			}
		} catch (Exception e) {
			GPS = null;
		}
		return GPS;
	}

	public static String getUserIPAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The int from WifiInfo is turned into dotted IPv4 form by the framework Formatter.
		return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
	}

	public static void parseDat(Context context, List<DeviceDetailsObject.Step> data, String dragX, boolean cppExist, String device, String eventId, 
			String eventName, String eventTime, String eventType, String eventGPS, String domain, String deviceGPS, String breakTime) {
		
		// An empty dragX is replaced with "361" before it becomes part of each record id.
		if(dragX.length() <= 0) {
			dragX = "361";
		}
		
		if (data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				// A step with no sub-steps is stored itself; otherwise only its first sub-step is
				// stored and any later sub-steps are ignored.
				if (data.get(i).steps == null || data.get(i).steps.size() <= 0) {
					String url = null;
					if (data.get(i).url != null) {
						// The Gson JSON has every quote-underscore pair turned into a plain quote,
						// so {"_a":1} is stored as {"a":1}.
						url = mGson.toJson(data.get(i).url).replace("\"_", "\"");
					}
					DragDat dat = new DragDat(data.get(i).imgId, data.get(i).type, eventName, data.get(i).tel, data.get(i).sms,
							data.get(i).gps, data.get(i).tag, data.get(i).allowLoc, (url == null ? "" : url), data.get(i).desc, 
							data.get(i).info, data.get(i).sh, data.get(i).shTm, data.get(i).mediaId, data.get(i).destination, 
							data.get(i).shareid, data.get(i).imageid);
					dat.setDevice(device);
					dat.setDeviceGPS(deviceGPS);
					dat.setEventGPS(eventGPS);
					dat.setEventId(eventId);
					dat.setEventTime(eventTime);
					dat.setEventType(eventType);
					dat.setDragAction(data.get(i).dragAction);
					dat.setHash(data.get(i).hashDrag);
					dat.setDel(data.get(i).del);
					dat.setDomain(domain);
					dat.setBreakTime(breakTime);
					CPMedia record = new CPMedia();
					record.setData(dat.toJSON());
					record.setLastUpdateTime(String.valueOf(System.currentTimeMillis()));
					// The record id joins the event id, image id and dragX, so event "e7", image
					// "12" and the default dragX give "e7_12_361".
					record.setDatId(eventId + "_" + data.get(i).imgId + "_" + dragX);

					try {
						// Insert failures are swallowed so that one bad row does not stop the loop
						// over the remaining steps.
						CyPhyDatabaseHandler.getInstance().insertCPMediaRecord(PREP_DB_KEY, context, record);
					} catch (Exception ex) {

					}
				} else {
					String url = null;
					if (data.get(i).steps.get(0).url != null) {
						url = mGson.toJson(data.get(i).steps.get(0).url).replace("\"_", "\"");
					}
					DragDat dat = new DragDat(data.get(i).steps.get(0).imgId, data.get(i).steps.get(0).type, eventName,
							data.get(i).steps.get(0).tel, data.get(i).steps.get(0).sms, data.get(i).steps.get(0).gps, 
							data.get(i).steps.get(0).tag, data.get(i).steps.get(0).allowLoc, (url == null ? "" : url),
									data.get(i).steps.get(0).desc, data.get(i).steps.get(0).info, data.get(i).steps.get(0).sh, 
									data.get(i).steps.get(0).shTm, data.get(i).steps.get(0).mediaId, data.get(i).steps.get(0).destination,
									data.get(i).steps.get(0).shareid, data.get(i).steps.get(0).imageid);
					dat.setDevice(device);
					dat.setDeviceGPS(deviceGPS);
					dat.setEventGPS(eventGPS);
					dat.setEventId(eventId);
					dat.setEventTime(eventTime);
					dat.setEventType(eventType);
					dat.setDragAction(data.get(i).steps.get(0).dragAction);
					dat.setHash(data.get(i).steps.get(0).hashDrag);
					dat.setDel(data.get(i).steps.get(0).del);
					dat.setDomain(domain);
					dat.setBreakTime(breakTime);
					CPMedia record = new CPMedia();
					record.setData(dat.toJSON());
					record.setLastUpdateTime(String.valueOf(System.currentTimeMillis()));
					record.setDatId(eventId + "_" + data.get(i).steps.get(0).imgId + "_" + dragX);

					try {
						CyPhyDatabaseHandler.getInstance().insertCPMediaRecord(PREP_DB_KEY, context, record);
					} catch (Exception ex) {

					}
				}
			}
		}
	}

	/**
	 * Replaces the file's whole content with data, creating missing parent directories first; any
	 * failure is ignored and leaves nothing written.
	 */
	public static void writeTxtFile(String filePath, String data) {
		FileOutputStream fOut = null;
		OutputStreamWriter myOutWriter = null;
		try {
			File txtFile = new File(filePath);
			if (!txtFile.getParentFile().exists()) {
				txtFile.getParentFile().mkdirs();
			}
			if (!txtFile.exists()) {
				txtFile.createNewFile();
			}
			// FileOutputStream opens in overwrite mode, so append on the writer adds data to an
			// emptied file.
			fOut = new FileOutputStream(txtFile);
			myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(data);
		} catch (Exception e) {
		} finally {
			try {
				// The writer is closed before the stream so its buffered characters are flushed
				// into the file.
				if (myOutWriter != null) {
					myOutWriter.close();
				}
				if (fOut != null) {
					fOut.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	public static void insertCPList(Context context, String in, String device) {
		// in must parse as NewBeaconData with at least one area1 slideshow entry, since the
		// playlist id is read from its first entry.
		NewBeaconData newBData = new Gson().fromJson(in, NewBeaconData.class);
		String projectId;
		try {
			// The project is looked up by this app's package name; if the lookup throws, no row is
			// inserted.
			projectId = CyPhyDatabaseHandler.getInstance().getProjectIdByName(PREP_DB_KEY, context, context.getPackageName());
		} catch (Exception ex) {
			return;
		}
		CPList list = new CPList();
		list.setDevice(device);
		list.setProjectId(projectId);
		list.setLastUpdateTime(newBData.lastUpdate);
		list.setPlaylistId(newBData.area1.slideshow.get(0).playlistId);
		// The raw JSON string is stored unchanged, alongside the fields copied out of it.
		list.setData(in);
		try {
			CyPhyDatabaseHandler.getInstance().insertCPListRecord(PREP_DB_KEY, context, list);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Lines are joined with no separators, so a file holding "a", newline, "b" reads as "ab"; a
	 * missing or unreadable file yields the text read so far, possibly "".
	 */
	public static String readTxtFile(String filePath) {
		File file = new File(filePath);
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			boolean isFirstLine = true;
			while ((line = br.readLine()) != null) {
				// Strip a UTF-8 byte order mark
				if (isFirstLine && line.startsWith("\uFEFF")) {
					line = line.substring(1);
					isFirstLine = false;
				}
				text.append(line);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			}
		}
		return text.toString();
	}
	
	public static String parseUrl(Context context, String tmpUrl) {
		String head = tmpUrl;
		// Only URLs that contain both "?" and "C=" are rewritten; every other input, null
		// included, comes back unchanged.
		if(tmpUrl != null && tmpUrl.length() > 0 && tmpUrl.contains("?") && tmpUrl.contains("C=")) {
			String [] tmp = tmpUrl.split("\\?");
			if(tmp.length > 0) {
				head = tmp[0];
			}
			String str = "";
			// Every piece after the text before the first "?" is concatenated, which drops any
			// further "?" characters from the query.
			for(String s : tmp) {
				if(!s.equals(head)) {
					str += s;
				}
			}
			tmp = str.split("&");
			String tail = "";
			for(int i = 0; i < tmp.length ; i ++) {
				String s = tmp[i];
				// Only a parameter that starts with "C=" gets its value replaced; the other
				// parameters are copied in their original order.
				if(s.startsWith("C=")) {
					// Replace the C parameter with Base64-encoded device info
					WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = manager.getConnectionInfo();
					String mac = info.getMacAddress().replaceAll(":", "");
					String osVer = Build.VERSION.RELEASE;
					String verCode = "";
					PackageManager packageManager = context.getPackageManager();
					try {
						PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
						// If the package cannot be found, verCode stays "" and the JSON carries an
						// empty AppVer.
						verCode = packageInfo.versionName;
					} catch (PackageManager.NameNotFoundException ex) {
					}

					try {
						String json = "{\"MAC\":\"" + mac + "\",\"OS\":\"Android\",\"OSVer\":\"" + osVer + "\",\"AppVer\":\"" + verCode + "\"}";
						byte[] jsonBytes = json.getBytes("UTF-8");
						// One line of Base64, URL-encoded so that +, / and = stay in the value.
						String base64 = URLEncoder.encode(Base64.encodeToString(jsonBytes, Base64.NO_WRAP), "UTF-8");
						tail += ((i == 0 ? "" : "&") + "C=" + base64);
					} catch (Exception ex) {
						tail += ((i == 0 ? "" : "&") + "C=");
					}
				} else {
					tail += ((i == 0 ? "" : "&") + s);
				}
			}
			tmpUrl = head + "?" + tail;
		}
		return tmpUrl;
	}
}
