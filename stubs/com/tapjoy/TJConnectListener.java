// Stand-in for the Tapjoy SDK's connect listener: only the callbacks the stand-in makes.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
