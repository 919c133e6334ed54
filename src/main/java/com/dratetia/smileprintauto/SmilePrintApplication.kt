package com.dratetia.smileprintauto

import android.app.Application
import androidx.work.Configuration

/**
 * The app's Application. Library manifests are not merged in this build, so WorkManager's startup
 * initializer never runs; as a Configuration.Provider the app lets WorkManager initialise itself on
 * first use (print/PrintSyncScheduler), with the default configuration the initializer would use.
 */
class SmilePrintApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
