package fr.welmevio.httplink.javaxjmdns.impl;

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
