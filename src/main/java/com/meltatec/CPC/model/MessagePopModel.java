package com.meltatec.CPC.model;

/**
 * One entry of ResultData's message list; no field of it is read yet.
 */
public class MessagePopModel {
}
