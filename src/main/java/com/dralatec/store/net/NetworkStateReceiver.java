package com.dralatec.store.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.store.BusProvider;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static String TAG = "DRALATEC NetworkStateReceiver"; //used for logging

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            StoreUtils.LogDebug(TAG, "Network connectivity change");
            // A missing extra counts as connected, so the reachability check still runs.
            if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                StoreUtils.LogDebug(TAG, "There's no network connectivity");
                BusProvider.getInstance().post(new HighwayStatusNetworkDisconnectedEvent());
            } else {
                isNetworkAvailable(true);
            }
        }
    }

	/**
	 * Checks if we can connect to the url passed in.
	 *
	 * @param urlCheck url to check
	 * @return true if the server answered with HTTP status 200
	 * @throws java.io.IOException exception may be thrown when:
	 * 
	 *         - Some protocol does not support output or input, but a request is made for it.
	 * 		   - The URL has a protocol that isn't HTTP or HTTPS.
	 * 		   - No route to the host can be established.
	 * 		   - A connection could not be established to the server before the timeout expires.
	 * 		   - The server returns a 401 unauthorized response and a user name and password was not provided or set.
	 * 		   - doInput, doOutput, or requestmethod is protected.
	 * 		   - The server returns a 407 proxy authentication required response but this corresponds to a proxy other than that set by any of the proxy-related system properties.
	 * 		   - The server redirects the client using HTTPS to a URL with an authority other than the original one - the hostname, or the port numbers don't match.
	 */
	private static boolean isWebsiteReachable(String urlCheck) throws IOException {
		URL website = new URL(urlCheck);
	    HttpURLConnection conn = (HttpURLConnection) website.openConnection();
        conn.setRequestProperty("User-Agent","Test");
	    conn.setRequestProperty("Connection", "close");
	    // Connect timeout in milliseconds; with three sites, failed connects alone can take about
	    // 4.5 seconds.
	    conn.setConnectTimeout(1500);
	    conn.connect();
        StoreUtils.LogDebug(TAG, "Connectivity checked. checking status code.");
	    // Any status other than 200 counts as unreachable.
	    if (conn.getResponseCode() == 200){
            StoreUtils.LogDebug(TAG, "Connectivity success (" + urlCheck + ")!");
	    	return true;
	    }
	    return false;
	}

    /**
     * Tries to connect to well-known sites. If one of them succeeds then there's internet
     * connectivity.
     *
     * @return true if one successful connection was made.
     */
    public static boolean checkInternetReach() {
        String[] sites = {"http://www.google.com", "http://www.baidu.com", "http://www.yandex.ru"};
        // Sites are tried in order and the first 200 stops the loop. An IOException from one site
        // is logged and the next is tried, so false means all three failed.
        for (String site : sites) {
            try {
                if (isWebsiteReachable(site)) return true;
            } catch (IOException e) {
                StoreUtils.LogError(TAG, "Error checking internet connection. error: " + e.getMessage());
            }
        }
        StoreUtils.LogError(TAG, "Tried to check for internet connection on multiple sites. Failing!");
        return false;
    }

	/** Checks if there's internet connectivity (physical). */
	public static boolean isNetworkAvailable(boolean withOuter) {
        NetworkInfo ni = getNetworkInfo();
        if (ni != null && ni.isConnected()) {
            StoreUtils.LogDebug(TAG, "Network " + ni.getTypeName() + " connected. Checking actual internet connectivity.");
            if (withOuter) {
                // The reachability check runs on its own thread because it makes blocking HTTP
                // calls, which Android does not allow on the main thread where onReceive runs. The
                // connected event is posted only if a site answers; nothing is posted on failure.
                new Thread() {
                    @Override
                    public void run() {
                        if (checkInternetReach()) {
                            BusProvider.getInstance().post(new HighwayStatusNetworkConnectedEvent());
                        }
                    }
                }.start();
            }

            // Returns true once the active network reports connected, before the background check
            // has any result.
            return true;
        }
        return false;
    }

    public static NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr = (ConnectivityManager)DralatecApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network; callers must check.
        return connMgr.getActiveNetworkInfo();
    }
}
