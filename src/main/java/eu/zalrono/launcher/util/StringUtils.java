/*
 * Null-safe string checks, plus a URI syntax test built on them.
 */
package eu.zalrono.launcher.util;

import java.net.URI;
import java.net.URISyntaxException;

public class StringUtils
{
    public static boolean isEmpty(String string)
    {
        // Null and "" count as empty; whitespace such as " " does not.
        return !isNotEmpty(string);
    }

    public static boolean isNotEmpty(String string)
    {
        return string != null && !string.isEmpty();
    }

    public static boolean isValidUri(String uriString)
    {
        // Empty input and text that java.net.URI rejects both give false; e.g. "a b" fails on the
        // space, while "abc" passes as a relative URI.
        boolean valid = false;
        if(isNotEmpty(uriString))
        {
            try
            {
                new URI(uriString);
                valid = true;
            }
            catch (URISyntaxException e)
            {
                //NOP
            }
        }

        return valid;
    }
}
