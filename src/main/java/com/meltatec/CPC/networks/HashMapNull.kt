package com.meltatec.CPC.networks

/**
 * Request parameters (query, form fields); subclassed per request.
 */
open class HashMapNull : HashMap<String, Any?>()
