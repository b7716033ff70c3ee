/*
 * Serializable place with double latitude and longitude plus a name. The fixed serialVersionUID
 * keeps stored copies readable.
 */
package com.meltatec.CPC.model;

import java.io.Serializable;

public class LocationModel implements Serializable {
    public static final long serialVersionUID = 1512604218292960780L;

    public double latitude;//纬度
    public double longitude;//经度
    public String locationName;//地址名称
}
