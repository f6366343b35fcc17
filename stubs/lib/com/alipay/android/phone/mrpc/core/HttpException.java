/* Stand-in for the Alipay SDK's network exception (the Alipay SDK is not served here): the type the app checks for. */
package com.alipay.android.phone.mrpc.core;

public class HttpException extends Exception {
}
