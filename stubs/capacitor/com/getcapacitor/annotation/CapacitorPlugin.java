/*
 * Stand-in for Capacitor's CapacitorPlugin annotation (Capacitor is not built here): names a
 * plug-in class, so that its host finds it by that name.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Capacitor's gives name a default and also takes permissions; here name must always be given.
     */
    String name();
}
