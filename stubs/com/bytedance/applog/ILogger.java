// Stand-in for the analytics SDK's logger type (the SDK is not served): it receives the SDK's log lines.
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable t);
}
