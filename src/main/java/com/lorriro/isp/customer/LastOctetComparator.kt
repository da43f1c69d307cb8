/*
 * Orders address strings by their final numeric octet.
 */
package com.lorriro.isp.customer

// Sort IPs by their last octet.
internal class LastOctetComparator : Comparator<String> {
	override fun compare(a: String, b: String): Int {
		val x = a.substringAfterLast('.').toIntOrNull() ?: 0
		val y = b.substringAfterLast('.').toIntOrNull() ?: 0
		return x.compareTo(y)
	}
}
