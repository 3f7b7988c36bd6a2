/*
 * Stand-in for the Google account provider behind Credential Manager (sign-in: plain stand-in).
 * androidx.credentials finds it the way it finds any provider when the framework credential
 * service is absent: a <service> whose meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY names
 * a CredentialProvider class with a (Context) constructor. StandInAccounts.install registers that
 * service with Robolectric's package manager and switches the framework service off, so the app's
 * manifest names no stand-in. The provider answers the Google ID option with a Google ID token
 * credential for the account in AccountProviderStandIn.account; the ID token is an unsigned JWT
 * whose "sub" and "email" are that account and whose "aud" is the option's server client id.
 */
package com.example.standin

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class AccountProviderStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val signedIn = account
        if (option == null || signedIn == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account on this device")) }
            return
        }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(signedIn)
            .setIdToken(idTokenFor(signedIn, option.serverClientId))
            .build()
        executor.execute {
            callback.onResult(
                GetCredentialResponse(
                    CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.data)
                )
            )
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("The stand-in creates no credentials")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun idTokenFor(accountId: String, audience: String): String {
        fun part(json: JSONObject) =
            Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", accountId)
            .put("email", accountId)
        return part(header) + "." + part(payload) + "."
    }

    companion object {
        const val DEFAULT_ACCOUNT = "player.one@standin.example"

        /** The Google account signed in on the device; null means none, so sign-in fails. */
        @Volatile
        var account: String? = DEFAULT_ACCOUNT
    }
}

/** The host's part for the Google account provider stand-in. */
object StandInAccounts {
    /**
     * Makes Credential Manager answer through [AccountProviderStandIn], signed in as [account]. Call
     * it in test set-up and at the start, before the activity is created: a context keeps the
     * system services it has looked up. Robolectric undoes the service and package settings after
     * each test.
     */
    fun install(context: Context, account: String? = AccountProviderStandIn.DEFAULT_ACCOUNT) {
        AccountProviderStandIn.account = account
        val app = context.applicationContext
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val service = ServiceInfo().apply {
            packageName = app.packageName
            name = AccountProviderStandIn::class.java.name
            applicationInfo = app.applicationInfo
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", AccountProviderStandIn::class.java.name)
            }
        }
        shadowOf(app.packageManager).addOrUpdateService(service)
    }
}
