/*
 * Serializable country entry: name, dialing code and expected phone-number length, with timestamps
 * kept as strings.
 */
package com.meltatec.CPC.model;

import java.io.Serializable;

public class CountryCodeModel implements Serializable {
    public String id;
    public String countryName;
    public String countryCode;
    public int phoneLength;
    public String lastModTime;
    public String createTime;
}
