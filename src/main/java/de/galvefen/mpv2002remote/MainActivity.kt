package de.galvefen.mpv2002remote

import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Mpv2002RemoteGlobals.debugLevel >= 1)
            Log.d("MPV2002REMOTE", "MainActivity.onCreate() called.")

        enableEdgeToEdge()
        // Prevent the display from dimming or turning off.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The device's ANDROID_ID is kept globally as the serial number.
        Mpv2002RemoteGlobals.serialNumber = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // Stored before loadData() below, so the data directory is known by the time the view
        // model loads.
        Mpv2002RemoteGlobals.myDataDir = applicationContext.getDataDir()
        if (Mpv2002RemoteGlobals.debugLevel >= 1)
            Log.d("MPV2002REMOTE", "MainActivity.onCreate(): dataDir = " + Mpv2002RemoteGlobals.myDataDir?.path)

        // ViewModelProvider hands back the same view model across configuration changes, so
        // loadData() runs again on that instance each time the activity is recreated.
        ViewModelProvider(this).get(Mpv2002RemoteViewModel::class.java).loadData()

        setContent {
            MainScreen()
        }
    }
}
