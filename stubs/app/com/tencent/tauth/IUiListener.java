package com.tencent.tauth;

/**
 * STAND-IN for the QQ sign-in SDK's answer callback (see Tencent).
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(String message);
}
