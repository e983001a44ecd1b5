/*
 * Restores both shortcut notifications from the stored toggles after the device boots or the app
 * is updated, then asks BillingManager to refresh purchases.
 */
package net.obnolin.hydro.shortcut

import alarm.BillingManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.obnolin.hydro.MainApp

class ShortcutReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent or context, returns at once.
        if (context == null || intent?.action !in bootActions) return

        ShortcutMethodPlugin.obtain(context).refreshShortcuts()
        BillingManager.getInstance(MainApp.getInstance()).refreshPurchases()
    }

    private val bootActions = listOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
        "android.intent.action.QUICKBOOT_POWERON",
        "com.htc.intent.action.QUICKBOOT_POWERON"
    )
}
