/*
 * Exercises the storage classes against Robolectric's SQLite and checks the footprint text
 * conversions. Each test gets its own ClientDBHelper on the test application and drives the static
 * insert, query, update and delete methods directly, checking results through the same query
 * methods. The watermark tests parse one shared JSON literal and then store it, so parsing rules
 * and storage rules are checked on the same data. The footprint test builds expected timestamps
 * with a cleared Calendar, so milliseconds and unset fields are zero unless set.
 */
package com.zenrarel.travelcamera.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenrarel.travelcamera.api.ApiHelper;
import com.zenrarel.travelcamera.api.ApiStore;
import com.zenrarel.travelcamera.api.ApiType;
import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.util.FootPrintUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The storage classes on Robolectric's SQLite, and the footprint conversions. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own helper.
     */
    private final ClientDBHelper db = new ClientDBHelper(RuntimeEnvironment.getApplication());

    /**
     * The filename is derived from the time and width and height are fixed at 1200 by 1600;
     * photoPath is left unset so its read-back value can be checked.
     */
    private static Photo photo(String photoId, String time, int isUpload) {
        Photo p = new Photo();
        p.photoId = photoId;
        p.photoTime = time;
        p.photoFilename = "XBD_" + time + ".jpg";
        p.photoAddress = "北京市";
        p.photoWidth = 1200;
        p.photoHeight = 1600;
        p.photoIsUpload = isUpload;
        return p;
    }

    /**
     * Reduces photos to their times so an order can be compared as one string.
     */
    private static List<String> times(List<Photo> photos) {
        List<String> times = new ArrayList<String>();
        for (Photo p : photos) {
            times.add(p.photoTime);
        }
        return times;
    }

    @Test
    public void photos() {
        // Both pending photos have a null photoId; the assertion below expects the duplicate check
        // to leave null ids alone.
        Photo pending1 = Photo.insertPhoto(photo(null, "2014-01-01_10-00-00", 0), db);
        Photo pending2 = Photo.insertPhoto(photo(null, "2014-01-04_10-00-00", 0), db);
        assertNotNull("a second pending photo (no photo_id) is kept", pending2);
        assertNotNull(Photo.insertPhoto(photo("a", "2014-01-02_10-00-00", 1), db));
        assertNotNull(Photo.insertPhoto(photo("b", "2014-01-03_10-00-00", 1), db));
        // Only the photo_id matters here: a different time with id "a" still gives null, and the
        // rejected row never shows in the list below.
        assertNull("same photo_id is rejected", Photo.insertPhoto(photo("a", "2014-01-05_10-00-00", 1), db));

        List<Photo> all = Photo.queryAllPhotos(db);
        // Rows come back newest time first: 01-04, 01-03, 01-02, 01-01.
        assertEquals("[2014-01-04_10-00-00, 2014-01-03_10-00-00, 2014-01-02_10-00-00, 2014-01-01_10-00-00]",
                times(all).toString());
        Photo read = all.get(3);
        assertEquals(pending1.id, read.id);
        // photoPath was never set, yet it reads back as "" rather than null.
        assertEquals("", read.photoPath);
        assertEquals("北京市", read.photoAddress);
        assertEquals(1600, read.photoHeight);
        // The pending query gives only the photoIsUpload 0 rows and, unlike queryAllPhotos, oldest
        // first.
        assertEquals("[2014-01-01_10-00-00, 2014-01-04_10-00-00]", times(Photo.queryIsUpdatePhotos(db)).toString());

        // Setting the server id and URL also marks the row uploaded, as the assertion on
        // photoIsUpload below shows.
        Photo.updatePhotoById(pending1.id, "c", "http://host/c.jpg", db);
        Photo.deletePhotoByPhotoId("b", db);
        // deletePhotoById takes the row id as a string, while deletePhotoByPhotoId takes the
        // server id.
        Photo.deletePhotoById(String.valueOf(pending2.id), db);
        all = Photo.queryAllPhotos(db);
        assertEquals("[2014-01-02_10-00-00, 2014-01-01_10-00-00]", times(all).toString());
        assertEquals("c", all.get(1).photoId);
        assertEquals("http://host/c.jpg", all.get(1).photoUrl);
        assertEquals(1, all.get(1).photoIsUpload);
        assertTrue(Photo.queryIsUpdatePhotos(db).isEmpty());
        // A row deleted by photo id is still listed by queryDeletedPhotos, so the deletion can be
        // reported later.
        assertEquals("b", Photo.queryDeletedPhotos(db).get(0).photoId);
    }

    /**
     * Two templates: the first has six elements including two text elements of lengths 4 and 6,
     * the second has no elements and a name.
     */
    private static final String TEMPLATES = "[{\"id\":\"7\",\"category_id\":\"2\",\"vx\":0.1,\"width\":0.5,\"elements\":["
            + "{\"type\":\"weather\",\"x\":0.9,\"y\":0},"
            + "{\"type\":\"text\",\"x\":0.1,\"y\":0.2,\"font_size_sp\":20,\"width\":20,\"length\":4,\"default_value\":\"188\"},"
            + "{\"type\":\"balloon\",\"x\":0,\"y\":0},"
            + "{\"type\":\"location\",\"x\":0.3,\"y\":0.4},"
            + "{\"type\":\"text\",\"x\":0.5,\"y\":0.2,\"font_size_sp\":20,\"width\":200,\"length\":6,\"default_value\":\"hi\"},"
            + "{\"type\":\"icon\",\"x\":0,\"y\":0,\"path2\":\"/wm/icon/a.png\"}]},"
            + "{\"id\":\"8\",\"category_id\":\"3\",\"name\":\"n\",\"elements\":[]}]";

    @Test
    public void watermarkParsing() throws Exception {
        // The flag chooses the status: true gives BUILTIN, false UNDOWNLOAD; "vx" is read as
        // leftV, and a missing name or top comes back as "" or 0.
        List<Watermark> parsed = Watermark.parseRoughlyJson(TEMPLATES, true);
        Watermark w = parsed.get(0);
        assertEquals("7", w.wid);
        assertEquals("2", w.cid);
        assertEquals(0.1, w.leftV, 0);
        assertEquals(0, w.topV, 0);
        assertEquals("", w.name);
        assertEquals(BaseColumns.Status.BUILTIN, w.status);
        assertEquals(BaseColumns.Status.UNDOWNLOAD, Watermark.parseRoughlyJson(TEMPLATES, false).get(1).status);
        // A template without "id" must throw rather than yield a watermark.
        try {
            Watermark.parseRoughlyJson("[{\"category_id\":\"1\",\"elements\":[]}]", true);
            fail("a template without id");
        } catch (Exception expected) {
        }

        // Six elements become five items with the type codes asserted below; the icon's path ends
        // up both in w.icon and in the first item's value.
        Watermark.parseItemsJson(w);
        int[] kinds = new int[w.items.size()];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = w.items.get(i).type;
        }
        assertEquals("[0, 1, 1, 2, 6]", java.util.Arrays.toString(kinds));
        assertEquals("/wm/icon/a.png", w.icon);
        assertEquals("/wm/icon/a.png", w.items.get(0).value.value);
        assertEquals(1, w.items.get(3).editable);
        assertEquals(0, w.items.get(3).value.length);
        WatermarkItemValue t1 = w.items.get(1).value, t2 = w.items.get(2).value;
        // The two text items are told apart by length rather than position: the length 4 one keeps
        // its default "188" and orientation 1, the length 6 one starts empty with orientation 0.
        WatermarkItemValue vertical = t1.length == 4 ? t1 : t2, flat = t1.length == 4 ? t2 : t1;
        assertEquals("188", vertical.value);
        assertEquals(1, vertical.orientation);
        assertEquals("", flat.value);
        assertEquals(0, flat.orientation);

        // Text is split over the text items in order and cut at their total length: with lengths 4
        // and 6, "abcdefghijXYZ" gives "abcd" and "efghij" and drops "XYZ".
        w.setTextValue("abcdefghijXYZ");
        assertEquals("abcdefghij".substring(0, t1.length), t1.value);
        assertEquals("abcdefghij".substring(t1.length), t2.value);
        // Text shorter than the first item fills it alone and empties the second.
        w.setTextValue("ab");
        assertEquals("ab", t1.value);
        assertEquals("", t2.value);
        w.setTextValue("");
        assertEquals("", t1.value);
    }

    @Test
    public void watermarkStorage() throws Exception {
        List<Watermark> parsed = Watermark.parseRoughlyJson(TEMPLATES, true);
        Watermark.insertWatermarks(parsed, db);
        // Same template id 7 with leftV 0.3; inserting it must replace the stored row, as the
        // single shown row with 0.3 below confirms.
        Watermark newer = Watermark.parseRoughlyJson(TEMPLATES.replace("\"vx\":0.1", "\"vx\":0.3"), false).get(0);
        Watermark.insertWatermark(newer, db);

        List<Watermark> shown = Watermark.queryShowWatermark("2", db);
        assertEquals(1, shown.size());
        assertEquals(0.3, shown.get(0).leftV, 0);
        // Items are stored and read back with the template: five, as parsed.
        assertEquals(5, shown.get(0).items.size());
        assertEquals("8", Watermark.queryShowWatermark("3", db).get(0).wid);
        assertEquals(1, Watermark.queryNetworkWatermark("2", db).size());

        // After clear, reinserting the same templates still gives one row per template id.
        Watermark.clear(db);
        assertTrue(Watermark.queryShowWatermark("3", db).isEmpty());
        Watermark.insertWatermarks(parsed, db);
        Watermark.insertWatermark(newer, db);
        assertEquals("one row per wid after clear", 1, Watermark.queryShowWatermark("2", db).size());
    }

    /**
     * The api id follows the type, e.g. "uid-WEIBO", so each stored value can be traced to its
     * type.
     */
    private static ApiStore store(ApiType type, String token) {
        ApiStore s = new ApiStore();
        s.setApiType(type);
        s.setApiId("uid-" + type);
        s.setNickname("旅人");
        s.setAccessToken(token);
        s.setExpiresIn("7200");
        return s;
    }

    @Test
    public void signIns() {
        ApiHelper helper = new ApiHelper(RuntimeEnvironment.getApplication());
        assertNull(helper.getApiStore(ApiType.QQ));
        helper.setApiStore(store(ApiType.WEIBO, "w1"));
        helper.setApiStore(store(ApiType.QQ, "q1"));
        // Setting a type again replaces its entry: WEIBO reads back "w2", while QQ keeps "q1".
        helper.setApiStore(store(ApiType.WEIBO, "w2"));
        ApiStore weibo = helper.getApiStore(ApiType.WEIBO);
        assertEquals("w2", weibo.getAccessToken());
        assertEquals("uid-WEIBO", weibo.getApiId());
        assertEquals("旅人", weibo.getNickname());
        assertEquals("7200", weibo.getExpiresIn());
        assertEquals("q1", helper.getApiStore(ApiType.QQ).getAccessToken());
        // Deleting one type leaves the others untouched.
        helper.deleteApiStore(ApiType.QQ);
        assertNull(helper.getApiStore(ApiType.QQ));
        assertEquals("w2", helper.getApiStore(ApiType.WEIBO).getAccessToken());
    }

    @Test
    public void footPrintConversions() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2014, Calendar.JANUARY, 7, 9, 5, 3);
        assertEquals(c.getTimeInMillis(), FootPrintUtils.datetime2Timestamp("2014-01-07_09-05-03"));
        c.set(Calendar.MILLISECOND, 5);
        // Milliseconds add a two-digit suffix: 5 ms gives "-05", and parsing that text gives the
        // same timestamp back.
        String text = FootPrintUtils.timestamp2Datetime(String.valueOf(c.getTimeInMillis()));
        assertEquals("2014-01-07_09-05-03-05", text);
        assertEquals(c.getTimeInMillis(), FootPrintUtils.datetime2Timestamp(text));
        // Names that are not dates, and null, give 0 instead of throwing.
        assertEquals(0, FootPrintUtils.datetime2Timestamp("IMG_0001"));
        assertEquals(0, FootPrintUtils.datetime2Timestamp(null));

        assertEquals(44, FootPrintUtils.getProvinceCode("广东省"));
        assertEquals("广东省", FootPrintUtils.getProvince(44));
        // Province lookup needs the exact full name; an unknown name gives -1 and an unknown code
        // gives "".
        assertEquals(-1, FootPrintUtils.getProvinceCode("广东"));
        assertEquals("", FootPrintUtils.getProvince(99));
    }
}
