/*
 * Checks whether TCP reaches one host and reports the result as JSON.
 */
package com.lorriro.isp.customer

import org.json.JSONObject

/** TCP দিয়ে লক্ষ্যে পৌঁছানো যায় কিনা দেখি; রাউটার হলে 443 আর 8080 পোর্টও চেষ্টা করি। */
internal fun pingTarget(h:String, p:Int, n:String): JSONObject {
    var ms = Diagnose.tcp(h,p)
    if (ms==null && n=="রাউটার") {
        ms = Diagnose.tcp(h, 443)
        if (ms==null) ms = Diagnose.tcp(h, 8080)
    }
    // ok is true only when some attempt returned a time.
    return JSONObject().put("name",n).put("host",h).put("ok", ms!=null).put("ms",ms)
}
