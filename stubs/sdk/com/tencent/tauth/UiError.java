// Stand-in for the QQ SDK (com.tencent.tauth): an error of the sign-in screen.
package com.tencent.tauth;

public class UiError {
}
