/*
 * Resolves named portal URLs from a static map that is seeded with built-in defaults and refreshed
 * from DNS TXT records. A request is answered at once when the map already has the key. Every
 * request also starts a background TXT lookup, whose key|value records are filtered to portal
 * https URLs and merged into the map. getInstance must run before findUrlFromDns, since only it
 * seeds the defaults. The task returns its parsed map through RefreshDnsCallback, which decides
 * whether the caller's GetUrlCallback still needs an answer or an error.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    private static DnsManager instance;
    /**
     * Shared by the instance and the refresh callback; keys are the constants at the end of the
     * class. Entries are only added or overwritten, never removed.
     */
    private static Map<String, String> cache = new HashMap<>();
    /**
     * Extra attempts after the first, so an empty answer can lead to eleven queries in all.
     */
    private static final int retryCount = 10;
    // The answer is unauthenticated: only https URLs on the portal's own domain are taken from it
    private static final String PORTAL_URL = "https://([\\w-]+\\.)*portal\\.example([/?#].*)?";

    private DnsManager() {
    }

    /**
     * The first call creates the instance and seeds the cache, so later calls reuse both.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * The callback fires at most once: from the cache right away if the key is present, otherwise
     * from the DNS result. The lookup runs even on a cache hit, so its records refresh the cache
     * for later calls.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        final boolean completionCalled = cache.get(urlKey) != null;
        if (completionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> records) {
                if (records.containsKey(urlKey) && !TextUtils.isEmpty(records.get(urlKey))) {
                    // Every record from the answer is merged, not only this key.
                    DnsManager.updateCache(records);
                    if (!completionCalled) {
                        callback.onUrlFound(records.get(urlKey));
                    }
                } else if (!completionCalled) {
                    // Error code -2 means the network is up but the answer lacked the key; -1
                    // means there is no connection.
                    if (NetworkUtils.isConnected(context)) {
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, "remote-values.portal.example"), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };

        DnsTxtAsyncTask task = new DnsTxtAsyncTask(refreshDnsCallback);
        task.execute(new Pair<>(context, "remote-values.portal.example"));

    }

    private static class DnsTxtAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsTxtAsyncTask(RefreshDnsCallback c) {
            mRefreshDnsCallback = c;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String s = params[0].second;
            if (s == null) {
                return new HashMap<>();
            }
            List<String> queryStrings = lookupForTXT(params[0].first, s, retryCount);
            if (queryStrings == null) {
                return new HashMap<>();
            }
            Map<String, String> map = new HashMap<>();
            // Each TXT record is expected as "key|value"
            for (String q : queryStrings) {
                String[] array = q.replace("\"", "").split("\\|");
                // A record made only of pipes splits into an empty array.
                if (array.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + q);
                } else if (array.length < 2) {
                    // A key with no value is stored as empty, which findUrlFromDns treats as
                    // missing.
                    map.put(array[0], "");
                } else if (array[1].matches(PORTAL_URL)) {
                    map.put(array[0], array[1]);
                }
            }
            return map;
        }

        @Override
        protected void onPostExecute(Map<String, String> map) {
            super.onPostExecute(map);
            // onPostExecute runs on the main thread, so both callbacks do too.
            mRefreshDnsCallback.onRefreshFinished(map);
        }

        /**
         * Returns null only for a short query; otherwise it returns a list, which is empty if
         * every attempt failed.
         */
        private List<String> lookupForTXT(Context context, String query, int retry) {
            Log.i("DNS", "performLookup for " + query);
            // Queries of three characters or fewer are rejected.
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> list = new ArrayList<>();
            // A new cache is made for each attempt and cleared afterwards, so a retry starts with
            // no cached answers.
            Cache dnsCache = new Cache();
            try {
                Lookup lookup = new Lookup(query, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                // Queries are sent over TCP.
                resolver.setTCP(true);
                lookup.setCache(dnsCache);

                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        list.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            dnsCache.clearCache();
            // Each retry is a nested call with one less retry left, ending when records arrive or
            // the count reaches zero.
            if (list.isEmpty() && retry > 0) {
                return lookupForTXT(context, query, retry - 1);
            } else {
                return list;
            }
        }

    }

    /**
     * The built-in URLs let findUrlFromDns answer each key at once, before any DNS answer arrives.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1"))
            map.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1"))
            map.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        if (!TextUtils.isEmpty("https://www.portal.example/"))
            map.put(SERVER_URL, "https://www.portal.example/");
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1"))
            map.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        if (!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1"))
            map.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        if (!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php"))
            map.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        if (!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200"))
            map.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");

        updateCache(map);
    }

    private static void updateCache(Map<String, String> records) {
        // Existing keys are overwritten, and keys absent from records keep their values.
        cache.putAll(records);
    }

    /**
     * These keys are shared by the default map, the TXT records and callers of findUrlFromDns.
     */
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

}
