/*
 * Adds the address to `alive` only when a single ping gets a reply.
 */
package com.lorriro.isp.customer

// Ping one address and add it to `alive` if it responds.
internal suspend fun pingIfAlive(ip: String, alive: MutableList<String>) {
	if (pingOnce(ip) != null) alive += ip
}
