/*
 * Holds token-check data: an int exp, user and client identifiers, login details and a list of
 * scope strings.
 */
package com.meltatec.CPC.model;

import java.util.List;

public class ChackTokenModel {
    public int exp;
    public String user_name;
    public String client_id;
    public String login_name;
    public String user_id;
    public String name;
    public Object face;
    public String belong_to;
    public String login_type;
    public List<String> scope;
}
