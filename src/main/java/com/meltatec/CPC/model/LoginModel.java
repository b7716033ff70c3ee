/*
 * Holds the login token response. Field names match the snake-case JSON keys, so a JSON mapper can
 * fill them directly. The class is Serializable, so a whole session can be passed or stored. lang
 * defaults to "zh_CN" whenever the parsed data leaves it unset.
 */
package com.meltatec.CPC.model;

import java.io.Serializable;

public class LoginModel implements Serializable {

    /**
     * A fixed value keeps copies serialized earlier readable after compatible field changes.
     * Changing it makes those copies fail to deserialize.
     */
    public static final long serialVersionUID = 6214918134400113168L;
    /**
     * access_token : <ACCESS_TOKEN>
     * token_type : bearer
     * refresh_token : <REFRESH_TOKEN>
     * expires_in : 1470194555
     * scope : CPCJybCollection|cpcxyfh|CPCBService|CPCJdProviderService|CPCJybContactService|CPCCcyl|CPCJdCaiyuanService|CPCPeopleResourceCollection|CPCBBase|CPCPeopleService|CPCOpenService|CPCBasicService|CPCPeopleJobCollection|CPCTaskServer|CPCBaseDataService|CPCBMatrixBaiduService|CPCOneCenterService|CPCAIService|CPCCPCWebService|CPCDfhyService|CPCPeopleResourceService|CPCJyhService|CPCEduService|CPCBStaffService|CPCMessageServer|CPCPublicService|CPCContactService
     * login_name :
     * user_id :
     * name :
     * face :
     * belong_to :
     * user_name :
     * login_type : mobile
     */
    public String access_token;
    public String token_type;
    public String refresh_token;
    /**
     * A plain int, so the value must fit in 32 bits or parsing fails.
     */
    public int expires_in;
    /**
     * One string with scope names joined by "|", not a list.
     */
    public String scope;
    public String login_name;
    public String user_id;
    public String name;
    public Object face;
    public String belong_to;
    public String user_name;
    public String login_type;
    public String company_code;
    //语言
    public String lang = "zh_CN";
}
