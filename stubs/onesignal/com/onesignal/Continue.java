/*
 * Part of the OneSignal stand-in (see OneSignal.java): what to do once a call is done.
 * The app only passes none(), which asks for nothing.
 */
package com.onesignal;

public final class Continue<R> {
    private Continue() {
    }

    public static <R> Continue<R> none() {
        return new Continue<>();
    }
}
