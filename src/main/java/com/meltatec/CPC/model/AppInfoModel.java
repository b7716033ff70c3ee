/*
 * Holds a news link and its show flag, both kept as strings.
 */
package com.meltatec.CPC.model;

public class AppInfoModel {


    /**
     * CPCMPM_news_show : 1
     */

    public String CPCMPM_news_url;
    public String CPCMPM_news_show;
}
