/*
 * Holds the values of one drag event as strings and serializes them to JSON. The three
 * constructors fill different subsets: full content, id with allowLoc and the sh/shTm pair, or id
 * with event. Fields a constructor does not take stay null until their setters fill them, as the
 * event, GPS, hash, device and related fields are. toJSON writes the fields into an org.json
 * JSONObject, trims the hash, embeds url as a nested object when it parses, and returns the text,
 * which toString also returns.
 */
package com.pelvinor.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DragDat {
    /**
     * imgId holds the id passed to each constructor and is read back through getId.
     */
    private String imgId;
    private String type;
    private String event;
    private String eventId;
    private String deviceGPS;
    private String eventGPS;
    private String eventType;
    private String eventTime;
    private String tel;
    private String sms;
    private String gps;
    private String tags;
    private String allowLoc;
    private String url;
    private String desc;
    private String info;
    private String sh;
    private String shTm;
    private String gps_lat;
    private String gps_lng;
    private String hash;
    private String device;
    private String dragAction;
    private String domain;
    private String del;
    private String mediaId;
    private String destination;
    private String shareid;
    private String imageid;
    private String breakTime;

    public String getDeviceGPS() {
        return deviceGPS;
    }

    public void setDeviceGPS(String deviceGPS) {
        this.deviceGPS = deviceGPS;
    }

    /**
     * The id argument fills imgId; eventId, the GPS strings, hash, device and the other
     * setter-only fields stay null until set.
     */
    public DragDat(String id, String type, String event, String tel, String sms, String gps, String tags, String allowLoc, String url, String desc, String info, String sh, String shTm,String mediaId, String destination,String shareid,String imageid)
    {
        this.imgId = id;
        this.type = type;
        this.event = event;
        this.tel = tel;
        this.sms = sms;
        this.gps = gps;
        this.tags = tags;
        this.allowLoc = allowLoc;
        this.url = url;
        this.desc = desc;
        this.info= info;
        this.sh = sh;
        this.shTm = shTm;
        this.mediaId=mediaId;
        this.destination=destination;
        this.shareid=shareid;
        this.imageid=imageid;
    }

    /**
     * Sets only imgId, allowLoc, sh and shTm; type, event and every other field stay null.
     */
    public DragDat(String id, String allowLoc, String sh, String shTm)
    {
        this.imgId = id;
        this.allowLoc = allowLoc;
        this.sh = sh;
        this.shTm = shTm;
    }

    /**
     * Only imgId and event are set, so toJSON output holds just those two keys plus any fields set
     * later.
     */
    public DragDat(String id, String event)
    {
        this.imgId = id;
        this.event = event;
    }

    public String getId()
    {
        return this.imgId;
    }

    public String getType() {return this.type; }
    public String getEvent() {return this.event; }
    public String getTel() { return this.tel; }
    public String getSms() { return this.sms; }
    public String getGps() { return this.gps; }
    public String getUrl() {return this.url; }
    public String getTags() {return this.tags; }
    public String getAllowLoc() {return this.allowLoc; }
    public String getDesc() {return this.desc; }
    public String getInfo() {return this.info; }
    public String getSh() {return this.sh; }
    public void setSh(String sh) {this.sh = sh; }
    public String getShTm() {return this.shTm; }
    public void setShTm(String shTm) {this.shTm = shTm; }
    public String getGps_lat() {return this.gps_lat; }
    public void setGps_lat(String gps_lat) {this.gps_lat = gps_lat; }
    public String getGps_lng() {return this.gps_lng; }
    public void setGps_lng(String gps_lng) {this.gps_lng = gps_lng; }
    public String getEventId() {return this.eventId; }
    public void setEventId(String eventId) {this.eventId = eventId; }
    public String getEventGPS() {return this.eventGPS; }
    public void setEventGPS(String eventGPS) {this.eventGPS = eventGPS; }
    public String getEventType() {return this.eventType; }
    public void setEventType(String eventType) {this.eventType = eventType; }
    public String getEventTime() {return this.eventTime; }
    public void setEventTime(String eventTime) {this.eventTime = eventTime; }
    public String getHash() {return this.hash; }
    public void setHash(String hash) {this.hash = hash; }
    public String getDevice() {return this.device; }
    public void setDevice(String device) {this.device = device; }
    public String getDragAction() {return this.dragAction; }
    public void setDragAction(String dragAction) {this.dragAction = dragAction; }
    public String getDomain() {return this.domain; }
    public void setDomain(String domain) {this.domain = domain; }
    public String getDel() {return this.del; }
    public void setDel(String del) {this.del = del; }

    /**
     * These accessors are named shareId and imageId, while the field and its JSON key are spelled
     * shareid and imageid.
     */
    public String getShareId() {return this.shareid; }
    public void setShareId(String shareId) {this.shareid = shareId; }

    public String getImageId() {return this.imageid; }
    public void setImageId(String imageId) {this.imageid = imageId; }

    public void setBreakTime(String breakTime){this.breakTime=breakTime;}
    public String getBreakTime() { return breakTime;}

    public String toString(){
        // Gives the same JSON text as toJSON, or an empty string when building it fails.
        return toJSON();
    }

    public String toJSON(){
        try {
            // org.json removes a key when put is given null, so every field that is still null is
            // left out of the output instead of appearing as null.
            JSONObject ob = new JSONObject();
            ob.put("imgId", imgId);
            ob.put("type", type);
            ob.put("event", event);
            ob.put("deviceGPS", deviceGPS);
            ob.put("eventGPS", eventGPS);
            ob.put("eventType", eventType);
            ob.put("eventId", eventId);
            ob.put("eventTime", eventTime);
            ob.put("tel", tel);
            ob.put("sms", sms);
            // The gps field goes out under the key loc, not gps.
            ob.put("loc", gps);
            ob.put("tags", tags);
            ob.put("allowLoc", allowLoc);
            ob.put("desc", desc);
            ob.put("info", info);
            ob.put("sh", sh);
            ob.put("shTm", shTm);
            // Keeps the part before the first underscore when the hash holds one: "abc_123" gives
            // "abc", "a_b_c" gives "a", and "abc" stays "abc"; split drops trailing empty strings,
            // so "abc_" yields one part and is written unchanged.
            ob.put("hash", hash.split("_").length>=2?hash.split("_")[0]:hash);
            ob.put("mediaId", mediaId );
            ob.put("device", device);
            ob.put("dragAction", dragAction);
            ob.put("domain", domain);
            ob.put("del", del);
            ob.put("destination", destination);
            ob.put("shareid", shareid);
            ob.put("imageid", imageid);
            ob.put("breakTime",breakTime);
            try {
                // Url text holding a JSON object is added as a nested object rather than as a
                // quoted string.
                JSONObject urlObj = new JSONObject(url);
                ob.put("url", urlObj);
            } catch (JSONException | NullPointerException e1) {
                // url is not set or not a JSON object; leave it out
            }
            return ob.toString();
        } catch (JSONException e) {
        }
        // Reached only when a JSONException escapes the steps above; callers then get an empty
        // string, not null.
        return "";
    }
}
