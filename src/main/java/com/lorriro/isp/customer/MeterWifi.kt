package com.lorriro.isp.customer

import android.content.Context

// Wi-Fi — wifiNow() থেকে বর্তমান অবস্থা
fun meterWifi(ctx: Context) = wifiNow(ctx)
