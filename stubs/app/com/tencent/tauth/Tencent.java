package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

/**
 * STAND-IN for the QQ sign-in SDK, which no registry serves. It signs nobody in: login answers
 * "not signed in", unless a test's own call to {@link #setAnswerForTest} gives another answer.
 */
public class Tencent {
    private static Object testAnswer;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (testAnswer == null) {
            listener.onError("not signed in");
        } else {
            listener.onComplete(testAnswer);
        }
        return 0;
    }

    public static void setAnswerForTest(Object answer) {
        testAnswer = answer;
    }
}
