/*
 * Builds the app's shared dependencies in two phases: the secure store and DAO at construction,
 * then the repository and zip manager in init. Init must run before either lateinit field is read.
 */
package com.garletro.clone

import android.app.Application
import com.garletro.clone.core.ClientProfile
import com.garletro.clone.data.importer.ChatZipManager
import com.garletro.clone.data.local.ChatDao
import com.garletro.clone.data.local.SecureStore
import com.garletro.clone.data.remote.NetworkModule
import com.garletro.clone.data.repository.Repository

class ServiceLocator(private val app: Application) {

    val store = SecureStore(app)
    val dao = ChatDao(app)

    lateinit var repository: Repository
        private set

    lateinit var zipManager: ChatZipManager
        private set

    fun init(onAuthError: (String) -> Unit) {
        // Configuration must come before NetworkModule.api below, and the token and profile
        // are read from the store through lambdas.
        NetworkModule.configure(
            apiKeyProvider = { store.token },
            profileProvider = { store.currentProfile() },
            onAuthError = onAuthError
        )
        // The same dao instance goes to both the repository and the zip manager, so they work on
        // one local store.
        repository = Repository(
            api = NetworkModule.api,
            dao = dao,
            store = store
        )
        zipManager = ChatZipManager(app, dao)
    }
}
