// Stand-in for the QQ SDK (com.tencent.open): no network for an open API request.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
