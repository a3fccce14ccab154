/*
 * Checks InfoManager's ids, user agent and the values it keeps between app starts. A start is
 * simulated by clearing the static sInstance by reflection and calling getInfoManager again. The
 * tests expect XA to be "xa" plus the MD5 of the android_id, "?" and IMEI_SUFFIX. XU and XC must
 * share one UUID that survives restarts, and cookies must be cleared only when the stored library
 * version differs.
 */
package net.ixvatro.sqmk.android.lib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.lang.reflect.Field;
import java.util.Locale;

import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** InfoManager's XA, XU, XC and user agent, and what it keeps across starts. */
@RunWith(RobolectricTestRunner.class)
public class InfoManagerTest {
    Application app = RuntimeEnvironment.getApplication();

    /** A start of the app: a new process has no InfoManager yet. */
    InfoManager start() throws Exception {
        // Nulling the singleton makes the next getInfoManager build a new InfoManager, as a new
        // process would.
        Field instance = InfoManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return InfoManager.getInfoManager(new ContentsInfo(app, "localhost:8080", "dq8", "gpapp", "common", "0011-2233"));
    }

    @Test
    public void idsAndUserAgentAsDocumentedAndOneUuidKeptAcrossStarts() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3d4");
        InfoManager info = start();
        // Within one start the first ContentsInfo wins: a call with other settings returns the
        // same object.
        assertSame(info, InfoManager.getInfoManager(new ContentsInfo(app, "other:1", "x", "y", "z", "")));
        assertEquals("xa" + Misc.getMD5("a1b2c3d4?" + IXVATROUrls.IMEI_SUFFIX), info.getXA());
        String uuid = info.getUUId();
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals("xu" + uuid, info.getXU());
        assertEquals("xc" + uuid, info.getXC());
        // The key given to ContentsInfo loses its dash: "0011-2233" gives "00112233".
        assertEquals("00112233", info.getFirstKey());
        assertEquals("SQSM-APP fv01 (sqmk/dq8/gpapp; " + Build.MODEL + "; " + Build.VERSION.RELEASE + "; EX.1.0.6; "
                + Locale.getDefault() + ")", info.getUserAgent());
        assertEquals("http://localhost:8080/app/getdate", IXVATROUrls.buildUri(IXVATROUrls.IXVATRO_SHEME, java.util.List.of("app/getdate"), null));

        // The UUID is kept across starts, so a fresh instance reads back the same one.
        assertEquals(uuid, start().getUUId());
    }

    @Test
    public void cookiesAreClearedOnlyWhenTheLibraryVersionChanges() throws Exception {
        start();
        CookieManager.getInstance().setCookie("http://localhost:8080/", "session=1");
        // The stored version still matches, so the cookie survives this start.
        start();
        assertEquals("session=1", CookieManager.getInstance().getCookie("http://localhost:8080/"));
        // Storing an older version under TAG_LIB_VERSION makes the next start see a change, and
        // that start must clear the cookie.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(InfoManager.TAG_LIB_VERSION, "EX.1.0.5").commit();
        start();
        assertNull(CookieManager.getInstance().getCookie("http://localhost:8080/"));
    }
}
