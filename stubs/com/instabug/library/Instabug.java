/*
 * Stand-in for com.instabug.library.Instabug (Instabug bug reporting, a service that is not rebuilt;
 * the served versions lack the calls that the code makes).
 */
package com.instabug.library;

import android.app.Application;

import com.instabug.library.invocation.InstabugInvocationEvent;

public class Instabug {

    private Instabug() {
    }

    public static class Builder {

        public Builder(Application application, String token) {
        }

        public Builder setInvocationEvent(InstabugInvocationEvent event) {
            return this;
        }

        public Instabug build() {
            return new Instabug();
        }
    }
}
