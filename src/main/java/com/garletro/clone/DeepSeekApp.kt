package com.garletro.clone

import android.app.Application
import com.garletro.clone.util.ReadAloudHelper

class DeepSeekApp : Application() {

    lateinit var services: ServiceLocator
        private set

    lateinit var readAloud: ReadAloudHelper
        private set

    var authErrorMessage: String? = null

    override fun onCreate() {
        super.onCreate()
        services = ServiceLocator(this)
        readAloud = ReadAloudHelper(this)
        // On an auth error, keeps the message in authErrorMessage and clears the stored token.
        services.init(onAuthError = { msg ->
            authErrorMessage = msg
            services.store.setToken(null)
        })
    }

    override fun onTerminate() {
        super.onTerminate()
        if (::readAloud.isInitialized) readAloud.destroy()
    }
}
