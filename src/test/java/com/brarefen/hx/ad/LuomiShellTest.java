package com.brarefen.hx.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The Luomi SDK shell: DRAgent over the Luomi stand-in, and AppInfo's device queries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuomiShellTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DRAgent.getInstance().init(app, "key", true);
	}

	@Test
	public void getOpenViewDeliversAViewAd() {
		final View[] ad = new View[1];
		DRAgent.getInstance().getOpenView(app, ADType.MESSAGE_BIG_IMG, true, new IAdSuccessBack() {
			public void OnSuccess(String string) {}
			public void onError(String string) {}
			public void onClick(String string) {}
			public void OnLoadAd(View view) { ad[0] = view; }
		});
		// The ad view comes back through the main looper. Without idling it, ad[0] stays null and
		// the cast below fails.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("key", AppCache.getInstance().getValue("appkey"));
		assertEquals("广告 Luomi", ((TextView) ad[0]).getText().toString());
	}

	@Test
	public void telephonyQueriesAnswer() {
		AppInfo info = AppInfo.getInstance();
		String uuid = info.getDevice(app); // no device id: a UUID kept in AppCache
		// 36 characters is a UUID's text form: 32 hex digits and 4 hyphens.
		assertEquals(36, uuid.length());
		// A second call must return the cached value, not a fresh UUID.
		assertEquals(uuid, info.getDevice(app));
		assertEquals("000000", info.getIMSI(app));
		assertEquals("就绪状态", info.getSimState(app));

		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		// Once the telephony service reports a device id, getDevice returns that id instead of the
		// cached UUID.
		shadowOf(tm).setDeviceId("867530900000001");
		shadowOf(tm).setSubscriberId("460011234567890");
		assertEquals("867530900000001", info.getDevice(app));
		assertEquals("867530900000001", info.getIMEI(app));
		assertEquals("460011234567890", info.getIMSI(app));
		assertEquals("2", info.getProvidersName(app)); // 46001: 联通
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void networkAndScreenQueriesAnswer() {
		AppInfo info = AppInfo.getInstance();
		assertEquals("1.0.30", info.getCurronProgramVer(app));
		assertNotNull(info.getMacId(app));
		// 360x640 dp at xxhdpi (3x) is 1080x1920 px. The diagonal is sqrt(1080² + 1920²) ≈ 2203
		// px, and 2203 / 480 ≈ 4.59.
		assertEquals(3, info.getSize(app)); // 1080x1920 at 480 dpi: 4.6 inches

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("wifi", info.getSubtype(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertEquals("4g", info.getSubtype(app));
		assertTrue(info.isNetworkAvailable(app));
		// With no active network the subtype is the text "null", not a null reference.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("null", info.getSubtype(app));
		assertFalse(info.isNetworkAvailable(app));
	}
}
