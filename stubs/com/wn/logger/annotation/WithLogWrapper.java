package com.wn.logger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the outside logging framework's marker of an interface that has a logging wrapper.
 */
@Target( ElementType.TYPE )
public @interface WithLogWrapper
{
}
