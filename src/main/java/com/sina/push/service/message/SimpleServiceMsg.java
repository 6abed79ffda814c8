package com.sina.push.service.message;

/**
 * A service message without payload; the caller sets its type (1 register, 2 unregister).
 */
public class SimpleServiceMsg extends ServiceMsg {
}
