package com.zenvetia.cloudstorage;

import android.app.Activity;
import android.app.Application;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base Application class
 */
public class BaseApplication  extends Application {
    /**
     * The {@link IOneDriveClient} for the application.
     */
    private final AtomicReference<IOneDriveClient> mClient = new AtomicReference<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Creates the OneDrive client config
     * @return The configuration
     */
    private IClientConfig createConfig() {

        // Uses MSA sign-in with read/write, app-folder and offline-access scopes; offline access
        // lets the session last past one token lifetime.
        IClientConfig config = DefaultClientConfig
                .createWithAuthenticator(new MSAAuthenticator() {
                    @Override
                    public String getClientId() {
                        return "YOUR_ONEDRIVE_CLIENT_ID";
                    }

                    @Override
                    public String[] getScopes() {
                        return new String[] { "onedrive.readwrite",
                                "onedrive.appfolder", "wl.offline_access" };
                    }
                });
        
        // Make sure debugging is turned on
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    /**
     * Sign out of the application
     *
     * @param callback the callback when the sign out is completed
     */
    void signOut(final ICallback<Void> callback) {
        if (mClient.get() == null) {
            return;
        }

        mClient.get().getAuthenticator().logout(callback);
        // Clears the stored token right after starting logout, without waiting for the callback.
        OneDrive.getInstance().setAccessTokenManually(this, "");
    }

    /**
     * Returns a reference to the service object.
     *
     * @return the current OneDriveClient
     * @throws UnsupportedOperationException if no client has been created yet
     */
    synchronized IOneDriveClient getOneDriveClient() {
        if (mClient.get() == null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return mClient.get();
    }

    //Clear the client. This is useful to resetting the client to a non-logged in state.
    synchronized void clearOneDriveClient() {
        // Only clears the token when a client exists, so repeated calls are harmless.
        if(mClient != null && mClient.get() != null) {
            mClient.set(null);
            OneDrive.getInstance().setAccessTokenManually(this, "");
        }
    }

    /**
     * Redirects to the default log on page, and constructs a client.
     *
     * @param activity      The activity to transition from
     * @param serviceCreated Listener for when the client has been created.
     */
    synchronized void createOneDriveClient(final Activity activity, final ICallback<Void> serviceCreated) {
        new OneDriveClient.Builder()
                .fromConfig(createConfig())
                .loginAndBuildClient(activity, new DefaultCallback<IOneDriveClient>(activity) {

                    @Override
                    public void success(final IOneDriveClient result) {
                        mClient.set(result);
                        // Makes sure the OneDrive singleton exists before the new client is handed
                        // to it.
                        OneDrive.getInstance();
                        OneDrive.setDevice(result);
                        // Signals the caller only after the client is stored and registered, so
                        // getOneDriveClient works inside the callback.
                        serviceCreated.success(null);
                    }

                    @Override
                    public void failure(final ClientException ex) {
                        serviceCreated.failure(ex);
                    }
                });
    }


}
