/*
 * Covers how attribution is stored and read back. The MainApp listeners feed AttributionPrefs and
 * Dart's water channel. The organic eligibility rules combine both trackers, the SIM country and a
 * cached result. The region check accepts a Chinese locale, and a boot broadcast restores the
 * shortcut service without losing VIP.
 */
package alarm

import android.content.Intent
import android.telephony.TelephonyManager
import com.adjust.sdk.AdjustAttribution
import net.obnolin.hydro.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import start.Start
import java.util.Locale

class AttributionTest : AppTest() {
    private val water = "net.obnolin/water_reminder"

    @Test
    fun theListenersMainAppRegisteredStoreAndLogTheAttribution() {
        val main = launchMain().get()
        // Before any attribution arrives, Dart is told the user did not come from AppLovin.
        assertEquals(false, call(main, water, "isApplovinUser").value)
        // The listeners are called directly, as the SDKs would call them. The media source "App
        // Lovin" later yields the applovin event and turns isApplovinUser true.
        app.conversionListener.onConversionDataSuccess(mutableMapOf<String, Any>("af_status" to "Non-organic", "media_source" to "App Lovin"))
        app.attributionListener.onAttributionChanged(AdjustAttribution().apply { network = "Google Ads" })
        assertEquals("Google Ads", AttributionPrefs.getNetwork(app))
        assertFalse(AttributionPrefs.isOrganicUser(app))
        // containsAll is used because other events may be logged alongside these two.
        assertTrue(Start.events.containsAll(listOf("firebase af_attributed_applovin", "firebase adjust_attributed_googleads")))
        assertEquals(true, call(main, water, "isApplovinUser").value)
        assertEquals(false, call(main, water, "isOrganicUser").value)
    }

    @Test
    fun organicEligibility() {
        assertTrue("no attribution counts as organic", OrganicPrefs.isOrganicEligible(app))
        OrganicPrefs.setOrganicFeatureEnabled(app, true)
        // The testing flag alone makes the user ineligible, whatever the attribution says.
        assertFalse("the testing flag", OrganicPrefs.isOrganicEligible(app))
        OrganicPrefs.setOrganicFeatureEnabled(app, false)
        AttributionPrefs.saveStatus(app, true, null, "organic")
        // AppsFlyer says organic but Adjust says Unattributed, so the trackers disagree and the
        // user is not eligible.
        AttributionPrefs.saveAttribution(app, "Unattributed", "", "", "", "", "", "")
        assertFalse("one tracker says paid", OrganicPrefs.isOrganicEligible(app))
        AttributionPrefs.saveAttribution(app, "Organic", "", "", "", "", "", "")
        assertTrue("both say organic", OrganicPrefs.isOrganicEligible(app))
        // AppsFlyer now says paid, so only the Hong Kong SIM can make the user eligible.
        AttributionPrefs.saveStatus(app, false, null, "x")
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("hk")
        assertTrue("a SIM from Hong Kong", OrganicPrefs.isOrganicEligible(app))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("us")
        // The earlier true result is kept, so switching to a US SIM no longer matters.
        assertTrue("cached once true", OrganicPrefs.isOrganicEligible(app))
    }

    @Test
    fun aChineseLanguageOrNetworkCountsAsTheRegion() {
        AttributionPrefs.saveStatus(app, false, null, "x")
        // Only the locale changes here, and zh-TW alone is enough for the region check.
        app.resources.configuration.setLocale(Locale("zh", "TW"))
        assertTrue(RegionChecker.isChineseRegion(app))
    }

    @Test
    fun bootBringsBackTheToggledShortcutsAndPurchasesLeaveDartsVip() {
        ReminderPrefs.getInstance(app).setVip(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // The boot broadcast must restart the water shortcut service, which is the next started
        // service.
        assertEquals("net.obnolin.hydro.shortcut.ShortcutWaterService", shadowOf(app).nextStartedService.component!!.className)
        // The wait and the second idle let background work finish. VIP, set before the boot, must
        // still be true afterwards.
        Thread.sleep(300)
        idle()
        assertTrue(ReminderPrefs.getInstance(app).isVip())
    }
}
