// Stand-in for JPush (cn.jpush.android.api.CmdMessage): a command result handed to JPushMessageReceiver.
package cn.jpush.android.api;

import android.os.Bundle;

public class CmdMessage {
    public int cmd;
    public int errorCode;
    public String msg;
    public Bundle extra;
}
