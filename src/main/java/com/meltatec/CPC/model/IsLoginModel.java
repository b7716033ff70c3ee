package com.meltatec.CPC.model;

/**
 * Login status payload; the field names match the JSON keys listed in the comment above.
 */
public class IsLoginModel {


    /**
     * id :
     * loginname :
     * name :
     * password :
     * lang : zh_CN
     * username :
     * logintype : mobile
     * face : null
     * mobile :
     * enabled : true
     * accountNonExpired : false
     * credentialsNonExpired : false
     * accountNonLocked : true
     * isRelated : 0
     * companycode : null
     * isValidated : 1
     * belongto :
     * usercenterUrl :
     * profile : null
     */

    public String id;
    public String loginname;
    public String name;
    public String password;
    public String lang;
    public String username;
    public String logintype;
    /**
     * These fields come back as null in the sample, so they are typed as Object.
     */
    public Object face;
    public String mobile;
    public boolean enabled;
    public boolean accountNonExpired;
    public boolean credentialsNonExpired;
    public boolean accountNonLocked;
    /**
     * isRelated and isValidated are 0 or 1 integers, not booleans.
     */
    public int isRelated;
    public Object companycode;
    public int isValidated;
    public String belongto;
    public String usercenterUrl;
    public Object profile;
}
