/*
 * Holds a Wi-Fi network's SSID and access point BSSID as plain strings.
 */
package com.meltatec.CPC.model;

public class WifiBssidModel {
       public String SSID;
       public String BSSID;
}
