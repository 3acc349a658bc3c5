/*
 * Runs the SDK's cloud calls against the test cloud that SdkTestBase supplies. These cover the
 * project beacon list, sharing and share links, likes, follows, search and recommendations, the
 * profile, ads and built-in media. Most tests start from startValidated and check both the
 * returned objects and, through cloud.received(path), the parameters the SDK sent. The last test
 * covers the error paths all network jobs share: calling before validation, a custom domain that
 * answers nothing, and a missing INTERNET permission. The share and media helpers build
 * DraggedMedia and share it so later calls have an image to act on.
 */
package com.pelvinor.sdk;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.db.CyPhyDatabaseHandler;
import com.pelvinor.sdk.db.OutPushRecord;
import com.pelvinor.sdk.db.UserRecord;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.FriendListObject;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.LikeObjectWithEventGrouping;
import com.pelvinor.sdk.model.LikeResult;
import com.pelvinor.sdk.model.ProfileDetailObject;
import com.pelvinor.sdk.model.ProjectBeaconData;
import com.pelvinor.sdk.model.RecommendObject;
import com.pelvinor.sdk.model.RecommendUserObject;
import com.pelvinor.sdk.model.SharedObject;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J5, J13-J21 and the error paths every network job shares, against the cloud stand-in. */
public class CloudJobsTest extends SdkTestBase {

    @Test
    public void projectBeaconListSplitsDragAndPushBeacons() throws Exception {
        CyPhy sdk = startValidated();
        // Beacons are sorted by type, and the Eddystone device joins the push list next to the
        // push beacon.
        assertTrue(sdk.refreshProjectBeaconList(app));
        Set<String> push = new HashSet<>();
        for (ProjectBeaconData.ProjectBeacon b : sdk.getProjectPushBeacon()) push.add(b.deviceId);
        assertEquals(new HashSet<>(Arrays.asList("dev-push", "dev-eddystone")), push);
        assertEquals(1, sdk.getProjectDragBeacon().size());
        assertEquals("dev-drag", sdk.getProjectDragBeacon().get(0).deviceId);
    }

    @Test
    public void shareThenListDetailAndLink() throws Exception {
        CyPhy sdk = startValidated();
        assertTrue(sdk.shareMedia(media("h101", "Lantern show", "ev1", "lantern"), "nice"));
        SharedObject shares = sdk.getShareList(null, null, null);
        assertEquals(1, shares.imgs.size());
        SharedObject.Img img = shares.imgs.get(0);
        assertEquals("http://media.example.org/101-big.jpg", img.bigurl);
        ImageDetailObject detail = sdk.getImageDetails(img.shareid, img.imageid, img.eventId);
        assertEquals("Lantern show", detail.getDesc());
        // A shared image's link is built from the API base plus its image and share ids, with an
        // empty j parameter.
        assertEquals(cloud.base() + "share/sharing.php?imgID=" + img.imageid + "&shareID=" + img.shareid + "&j=",
                sdk.getShareLink(detail));
        assertEquals("nice", cloud.received("api/image/upload").get(0).get("comment"));

        // Not yet shared: the link carries the content itself, as JSON.
        DraggedMedia quoted = media("h103", "Say \"hi\" \\ bye", "ev3", "");
        String link = sdk.getShareLink(app, quoted);
        // The text after "&j=" is Base64 JSON; decoding and parsing it must give back the
        // description and event id unchanged.
        String j = new String(android.util.Base64.decode(link.substring(link.indexOf("&j=") + 3), android.util.Base64.DEFAULT), "UTF-8");
        org.json.JSONObject content = new org.json.JSONObject(j);
        assertEquals("Say \"hi\" \\ bye", content.getString("desc"));
        assertEquals("ev3", content.getString("eventId"));
    }

    @Test
    public void firstProjectBeaconRefreshStoresTheListDate() throws Exception {
        CyPhy sdk = start();
        // Writes a user row straight into the database, with a time one hour ahead of now, so auth
        // validates from the stored row instead of signing in.
        CyPhyDatabaseHandler.getInstance().insertUserRecord("a@12345678", app, new UserRecord(null, app.getPackageName(), "u1",
                "token-u1", "project-1", true, 0, 60000L, 10000L, System.currentTimeMillis() + 3600000L, System.currentTimeMillis(), ""));
        sdk.auth(app);
        idle();
        assertTrue(sdk.refreshProjectBeaconList(app));
        OutPushRecord record = CyPhyDatabaseHandler.getInstance().getSpecificOutPushRecord("a@12345678", app, app.getPackageName());
        // The stored last update time must equal the date the beacon list carries, parsed as
        // yyyy-MM-dd in the default time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01").getTime(), (long) record.getLastUpdateTime());
    }

    @Test
    public void sharePermissionFollowsTheSignIn() throws Exception {
        CyPhy sdk = startValidated();
        // Only the matching password of an account the cloud permits returns true.
        assertTrue(sdk.isSharePermissionAvailable(app, "ann@example.org", "pw-ann"));
        assertFalse(sdk.isSharePermissionAvailable(app, "ben@example.org", "pw-ben"));
        assertFalse(sdk.isSharePermissionAvailable(app, "ann@example.org", "wrong"));
    }

    @Test
    public void likeThenDislikeAndLikeLists() throws Exception {
        CyPhy sdk = startValidated();
        ImageDetailObject detail = share(sdk, "h101", "Lantern show", "ev1", "lantern");
        // addFavMedia toggles: the first call gives "like" with count 1, and the same call again
        // gives "dislike" with count 0.
        LikeResult like = sdk.addFavMedia(detail);
        assertEquals("like", like.like);
        assertEquals(1, (int) like.likeCount);
        assertEquals(detail.getShareid(), sdk.getLikeList(null, null, null).imgs.get(0).shareid);
        // The tag filter matches the "lantern" share and finds nothing for "boat".
        LikeObjectWithEventGrouping grouped = sdk.getLikeListWithEventGroupingWithTag(null, null, null, "lantern", null, null);
        assertEquals("ev1", grouped.imgs.get(0).eventId);
        assertEquals(0, sdk.getLikeListWithEventGroupingWithTag(null, null, null, "boat", null, null).imgs.size());

        LikeResult dislike = sdk.addFavMedia(detail);
        assertEquals("dislike", dislike.like);
        assertEquals(0, (int) dislike.likeCount);
        assertEquals(0, sdk.getLikeListWithEventGrouping(null, null, null).imgs.size());
    }

    @Test
    public void followShowsInFriendList() throws Exception {
        CyPhy sdk = startValidated();
        sdk.followUser("u2", "Ben Chan");
        FriendListObject friends = sdk.getFdList(null, null, null, null);
        assertEquals("u2", friends.myApply.get(0).userId);
        assertEquals(0, friends.myfriend.size());
    }

    @Test
    public void largePreviewIsFilledFromTheHash() throws Exception {
        CyPhy sdk = startValidated();
        DraggedMedia wifi = media("h102_361", "Dragon boat", "ev1", "boat");
        // The large preview path is looked up from the media hash alone and written into the
        // returned media.
        assertEquals("http://media.example.org/102-big.jpg", sdk.wifiDataFillInLargePreviewPath(wifi).mediaPreviewLargeImagePath);
    }

    @Test
    public void recommendationsAndSearchAnswerFromSharesAndUsers() throws Exception {
        CyPhy sdk = startValidated();
        ImageDetailObject lantern = share(sdk, "h101", "Lantern show", "ev1", "lantern");
        share(sdk, "h102", "Dragon boat", "ev2", "boat");
        // Two shares, one of them liked: the favour ranking must put the liked one first, while
        // the time ranking puts the later share, ev2, first.
        sdk.addFavMedia(lantern);

        RecommendObject byLikes = sdk.imageSearchByFavour(null, null, null, "", null, null, null, null, null, null, null);
        assertEquals(lantern.getShareid(), byLikes.getImgs().get(0).getShareid());
        RecommendObject byTime = sdk.imageSearchByTime(null, null, null, "", null, null, null, null, null, null, null);
        assertEquals("ev2", byTime.getImgs().get(0).getEventId());
        assertEquals(1, sdk.imageSearchByTime(null, null, null, "dragon", null, null, null, null, null, null, null).getImgs().size());
        assertEquals("ev1", sdk.getRecommendList(null, null, null, "lantern", null, null, null, null, null, null, false).getImgs().get(0).getEventId());
        assertEquals(1, sdk.getEventMediaList("ev2", null, null, null).getImgs().size());
        assertEquals(2, sdk.getRecommendEventList(null, null, null).events.size());
        assertEquals("ev2", sdk.eventSearch("dragon", null, null, null).events.get(0).eventId);

        RecommendUserObject users = sdk.userSearch("cara", null, null, null);
        assertEquals("u3", users.users.get(0).userId);
        sdk.followUser("u3", "Cara Wong");
        // After following, the same search reports the user as followed.
        assertTrue(sdk.userSearch("cara", null, null, null).users.get(0).isFollow);
        RecommendUserObject recommended = sdk.getRecommendUserList(null, null, null);
        assertEquals(1, recommended.users.size());
        assertEquals("u2", recommended.users.get(0).userId);
    }

    @Test
    public void profileIsModifiedThenRead() throws Exception {
        CyPhy sdk = startValidated();
        assertTrue(sdk.setProfileInfo("Ann L.", "91234567", "852", "Harbour Co", "Guide", "http://example.org", "a@example.org", "boats"));
        File avatar = new File(app.getFilesDir(), "avatar.jpg");
        Files.write(avatar.toPath(), new byte[]{1, 2, 3});
        assertTrue(sdk.setProfileAvatar(avatar));
        ProfileDetailObject profile = sdk.getProfileData(app, null, null, null);
        assertEquals("Ann L.", profile.username);
        assertEquals("Harbour Co", profile.organization);
        java.util.Map<String, String> upload = cloud.received("api/profile/avatar").get(0);
        // The avatar upload's filedata value is three characters long for the three bytes written,
        // and it is sent with the validated user, token and locale.
        assertEquals(3, upload.get("filedata").length());
        assertEquals("u1", upload.get("userId"));
        assertEquals("token-u1", upload.get("token"));
        assertEquals("en", upload.get("locale"));
    }

    @Test
    public void projectAdsComeFromTheAdServer() throws Exception {
        CyPhy sdk = startValidated();
        assertEquals("http://media.example.org/ad-banner.jpg", sdk.getProjectAd(null, null, null));
        assertEquals("http://media.example.org/ad-collection.jpg", sdk.getProjectAd2(null, null, null));
        // Ad requests carry the SDK key the test validated with.
        assertEquals(KEY, cloud.received("api/my/ad").get(0).get("sdk_key"));
    }

    @Test
    public void builtInMediaOfABeacon() throws Exception {
        CyPhy sdk = startValidated();
        // Major 1, minor 23 are the push beacon's numbers; its built-in media carry the event
        // break time "0" and can be shared directly.
        List<DraggedMedia> media = sdk.getProjectBuildInMedia(app, 1, 23);
        assertEquals(1, media.size());
        assertEquals("Lantern show", media.get(0).mediaDesc);
        assertEquals("http://media.example.org/101.jpg", media.get(0).mediaPreviewLargeImagePath);
        assertEquals("lantern,night", media.get(0).mediaTag);
        assertEquals("dev-push", media.get(0).mDevice);
        assertEquals("0", media.get(0).mediaEventBreakTime);
        assertTrue(sdk.shareMedia(media.get(0), ""));
    }

    @Test
    public void networkJobsShareTheirErrorPaths() throws Exception {
        CyPhy sdk = start();
        // Before validation every job throws an IOException, whose message begins with a prompt to
        // authenticate.
        try {
            sdk.getLikeList(null, null, null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Please authenticate before"));
        }
        storeValidation("u1", System.currentTimeMillis() + 3600000L);
        sdk.auth(app);
        idle();
        CyPhyConfig config = sdk.getConfig();
        // A custom domain pointing at a path the cloud does not serve must surface as the "404/502
        // Error" IOException.
        config.mNetworkConfig.enableCustomDomain(true);
        config.mNetworkConfig.setApiDomain(cloud.base() + "elsewhere/");
        sdk.setConfig(config);
        try {
            sdk.getRecommendEventList(null, null, null);
            fail();
        } catch (IOException e) {
            assertEquals("404/502 Error", e.getMessage());
        }
        // Without INTERNET the job throws NullPointerException with the message "Permission not
        // granted" rather than an IOException.
        shadowOf(app).denyPermissions(android.Manifest.permission.INTERNET);
        try {
            sdk.getFdList(null, null, null, null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Permission not granted", e.getMessage());
        }
    }

    /**
     * Relies on the newest share being last in the share list, and returns the details of that
     * share.
     */
    private ImageDetailObject share(CyPhy sdk, String hash, String desc, String eventId, String tags) throws Exception {
        sdk.shareMedia(media(hash, desc, eventId, tags), "");
        List<SharedObject.Img> imgs = sdk.getShareList(null, null, null).imgs;
        SharedObject.Img img = imgs.get(imgs.size() - 1);
        return sdk.getImageDetails(img.shareid, img.imageid, img.eventId);
    }

    /**
     * mediaEvent reuses the description and every media uses device "dev-1", so tests vary only
     * hash, description, event and tags.
     */
    private static DraggedMedia media(String hash, String desc, String eventId, String tags) {
        DraggedMedia m = new DraggedMedia();
        m.mediaHash = hash;
        m.mediaDesc = desc;
        m.mediaEventId = eventId;
        m.mediaEvent = desc;
        m.mediaTag = tags;
        m.mDevice = "dev-1";
        return m;
    }
}
