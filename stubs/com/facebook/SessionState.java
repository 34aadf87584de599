/*
 * Stand-in for the Facebook SDK's SessionState (see README): the states the app names, and the
 * open state that the stand-in Session reaches.
 */
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
