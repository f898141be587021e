package fr.welmevio.httplink.javaxjmdns.impl;

import javax.jmdns.impl.DNSCache;
import javax.jmdns.impl.DNSEntry;

/**
 * Listen to incoming DNSEntries.
 */
interface DNSListener
{
    /**
     * Update a DNS record.
     *
     * @param dnsCache
     *      dns cache
     *      
     * @param timestamp
     *      timestamp
     *      
     * @param dnsentry
     *      entry
     */
    void updateRecord(DNSCache dnsCache, long timestamp, DNSEntry dnsentry);
}
