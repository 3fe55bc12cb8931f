/*
 * Declares a unit of work that callers start with execute and stop with cancel.
 */
package com.valvano.smartframe.util;

public interface WorkReq {

	public abstract void execute();

	public abstract void cancel();
}
