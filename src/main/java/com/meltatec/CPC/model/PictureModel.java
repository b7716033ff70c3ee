/*
 * Serializable picture record holding an id, a storage key and its URL.
 */
package com.meltatec.CPC.model;

import java.io.Serializable;

public class PictureModel implements Serializable {
    public String id;
    public String ossKey;
    public String ossUrl;
}
