/*
 * Holds one reflective Method reference in a public field and has no behaviour.
 */
package com.ea.AndroidBridge;

import java.lang.reflect.Method;

public class AndroidBridgeMessage {
	public Method methodToCall;
}
