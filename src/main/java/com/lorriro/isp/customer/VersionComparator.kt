/*
 * Orders strings by their final dot segment as a number.
 */
package com.lorriro.isp.customer

/** শেষ '.'-এর পরের অংশকে সংখ্যা ধরে তুলনা করি; সংখ্যা না হলে 0 ধরা হয়। */
private class VersionComparator : Comparator<String> {
    /**
     * '1.10' beats '2.9' because only 10 and 9 compare, and a string without a dot is parsed
     * whole.
     */
    override fun compare(a:String,b:String): Int {
        val na = a.substringAfterLast('.').toIntOrNull() ?: 0
        val nb = b.substringAfterLast('.').toIntOrNull() ?: 0
        return na.compareTo(nb)
    }
}
