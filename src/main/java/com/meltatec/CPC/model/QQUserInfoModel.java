package com.meltatec.CPC.model;

/**
 * QQ user info reply (UserInfo.getUserInfo); no field of it is read yet.
 */
public class QQUserInfoModel {
}
