/*
 * Runs once per process before any activity, making a named Realm the default database and
 * starting WorkManager.
 */
package com.eldelin.qvatelrecargas

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import io.realm.Realm
import io.realm.RealmConfiguration

const val REALM_NAME = "data.realm"

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                .name(REALM_NAME)
                .schemaVersion(3)
                .deleteRealmIfMigrationNeeded()
                .build())
        WorkManager.initialize(this, Configuration.Builder().build())
    }
}
