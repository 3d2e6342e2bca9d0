/*
 * Throws IllegalArgumentException when the given reference is null, and otherwise does nothing.
 */
package eu.zalrono.launcher.util;

public class Validate
{
    public static void notNull(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException("Object must not be null");
        }
    }
}
