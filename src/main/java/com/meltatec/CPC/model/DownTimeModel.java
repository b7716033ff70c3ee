/*
 * Wraps a single string code field and holds nothing else.
 */
package com.meltatec.CPC.model;

public class DownTimeModel {

    public String code;
}
