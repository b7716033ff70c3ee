// Stand-in for Getui (com.igexin.sdk.IUserLoggerInterface): receives the push SDK's debug log lines.
package com.igexin.sdk;

public interface IUserLoggerInterface {
    void log(String s);
}
