/*
 * Declares an empty public class with no fields, methods or explicit constructors.
 */
package com.telvetia.ds.common.tool;

public  class ToolPlaceholder {
}
