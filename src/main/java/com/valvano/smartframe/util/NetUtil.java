package com.valvano.smartframe.util;

/**
 * Network helper; MainService only declares a field of this type.
 */
public class NetUtil {
}
