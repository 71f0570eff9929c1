package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/** Points the lookup at the DNS servers that Android names for the active network, over TCP. */
fun Lookup.prepare(context: Context) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = cm.getLinkProperties(cm.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isEmpty()) return
    setResolver(ExtendedResolver(servers.map { SimpleResolver(it).apply { setTCP(true) } }))
}
