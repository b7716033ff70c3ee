/*
 * Holds a page of MessagePopModel entries plus nullable Double paging counts.
 */
package com.meltatec.CPC.model

class ResultData {
    var list: List<MessagePopModel>? = null
    var pageNum: Double? = null
    var pageSize: Double? = null
    var size: Double? = null

}
