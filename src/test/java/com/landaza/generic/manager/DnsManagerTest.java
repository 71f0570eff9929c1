/*
 * Tests DnsManager lookups and the prepare extension on dnsjava's Lookup. Each test starts from a
 * reset singleton and an empty static cache, and AsyncTask work runs inline. As a result, find()
 * returns every callback result synchronously as a list of strings.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    /**
     * The Robolectric application context, whose shadowed ConnectivityManager lets tests change
     * the active network and its link properties.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /** Drops the DnsManager that an earlier test left, so that the next one starts from the defaults. */
    public static void freshDnsManager() throws Exception {
        java.lang.reflect.Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Resetting only the instance would leave values from an earlier test in the static cache.
        java.lang.reflect.Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new java.util.HashMap<String, String>());
    }

    @Before
    public void setUp() throws Exception {
        freshDnsManager();
        // Runs AsyncTask background work on the calling thread so that a lookup has finished
        // before find() idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Errors are recorded as the code, a space and the message, so one string checks both; an
     * empty list means no callback fired.
     */
    private List<String> find(String key) {
        final List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        });
        // Drains tasks posted to the main looper so that the callbacks delivered there are in the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /**
     * For the same key, the test expects the built-in default first and the DNS value second.
     */
    @Test
    public void defaultAtOnceThenTheDnsValue() {
        assertEquals(Arrays.asList("https://www.portal.example/"), find(DnsManager.SERVER_URL));
        assertEquals(Arrays.asList("https://dns.portal.example/"), find(DnsManager.SERVER_URL));
    }

    @Test
    public void keyThatOnlyDnsServes() {
        assertEquals(Arrays.asList("https://www.portal.example/dns-only"), find("dnsOnlyUrl"));
    }

    @Test
    public void missingKeyGivesAnError() {
        assertEquals(Arrays.asList("-2 No URL for \"emptyUrl\" in the DNS records of remote-values.portal.example"),
                find("emptyUrl"));
        assertEquals(Arrays.asList("-2 No URL for \"foreignUrl\" in the DNS records of remote-values.portal.example"),
                find("foreignUrl"));
        // With no active network info, the test expects the -1 connection error rather than -2.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("-1 No internet connection"), find("unknownUrl"));
    }

    private Lookup txtLookup(SimpleResolver resolver) throws Exception {
        Lookup lookup = new Lookup("remote-values.portal.example.", Type.TXT);
        // A fresh Cache keeps dnsjava's shared default cache from answering, so run() queries a
        // resolver.
        lookup.setCache(new Cache());
        resolver.setTCP(true);
        lookup.setResolver(resolver);
        // prepare replaces the TCP resolver above only when the active network lists DNS servers.
        LookupExtKt.prepare(lookup, context);
        return lookup;
    }

    @Test
    public void prepareAsksTheNetworksDnsServers() throws Exception {
        SimpleResolver closedPort = new SimpleResolver(InetAddress.getLoopbackAddress());
        closedPort.setPort(1);
        // No DNS servers are listed yet, so the resolver on loopback port 1 is kept and run()
        // gives null.
        assertNull(txtLookup(closedPort).run());

        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getLoopbackAddress());
        // Once loopback is a listed server, prepare swaps in a resolver for it, and the test
        // expects an answer.
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        assertNotNull(txtLookup(closedPort).run());
    }
}
