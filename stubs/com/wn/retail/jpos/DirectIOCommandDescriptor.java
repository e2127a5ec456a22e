package com.wn.retail.jpos;

/**
 * Stand-in for the outside framework's descriptor of one DirectIO 999 command (type only).
 */
public class DirectIOCommandDescriptor
{
}
