package com.valvano.smartframe.bean;

import java.io.Serializable;

/**
 * Parent of the beans parsed from server replies.
 */
public class BaseBean implements Serializable {
}
