/*
 * Stand-in for the org.jitsi library's annotations, which no registry serves.
 */
package org.jitsi.util;

import java.lang.annotation.Documented;

/**
 * Annotations that document the code.
 */
public class CustomAnnotations
{
    /** Marks a method that may return null. */
    @Documented
    public @interface Nullable
    {
    }
}
