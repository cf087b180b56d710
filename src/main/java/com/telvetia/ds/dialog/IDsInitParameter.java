/*
 * Declares no methods, so it only marks a type, such as DialogInitParameter, as a dialog init
 * parameter.
 */
package com.telvetia.ds.dialog;

public interface IDsInitParameter {

}
