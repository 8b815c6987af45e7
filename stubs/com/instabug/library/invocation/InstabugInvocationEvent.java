/*
 * Stand-in for com.instabug.library.invocation.InstabugInvocationEvent (Instabug bug reporting).
 */
package com.instabug.library.invocation;

public enum InstabugInvocationEvent {
    SHAKE
}
