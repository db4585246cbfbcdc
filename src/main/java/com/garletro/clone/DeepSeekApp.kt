/*
 * Sets up app-wide services once in onCreate, building the service locator and read-aloud helper,
 * then routing network auth errors into Compose state the UI can observe.
 */
package com.garletro.clone

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garletro.clone.util.ReadAloudHelper

class DeepSeekApp : Application() {

    lateinit var services: ServiceLocator
        private set

    lateinit var readAloud: ReadAloudHelper
        private set

    // Compose state, so AppNavigation reacts at once when an auth error arrives from a network thread.
    var authErrorMessage: String? by mutableStateOf(null)

    override fun onCreate() {
        super.onCreate()
        services = ServiceLocator(this)
        readAloud = ReadAloudHelper(this)
        // An auth error stores the message for the UI and clears the saved token, so the token
        // lambda handed to NetworkModule then returns null.
        services.init(onAuthError = { msg ->
            authErrorMessage = msg
            services.store.token = null
        })
    }

    override fun onTerminate() {
        super.onTerminate()
        if (::readAloud.isInitialized) readAloud.destroy()
    }
}
