/*
 * Bundles a title, text and action; the defaults describe a failing no-network result.
 */
package com.lorriro.isp.customer

class End(val title:String, val text:String, val act:String, val kind:String="no_net", val bad:Boolean=true)
