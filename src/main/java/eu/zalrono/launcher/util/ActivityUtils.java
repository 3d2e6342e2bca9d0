/*
 * Static helpers: one adds a fragment into a container view through a new, committed transaction,
 * and the other wraps a URL in an ACTION_VIEW intent for the caller to start.
 */
package eu.zalrono.launcher.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

public class ActivityUtils
{

    public static void addFragmentToActivity(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, int frameId)
    {
        Validate.notNull(fragmentManager);
        Validate.notNull(fragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(frameId, fragment);
        // commit only schedules the transaction, so the fragment is not yet attached when this
        // returns.
        transaction.commit();
    }

    public static Intent provideOpenWebUrlIntent(String url)
    {
        Validate.notNull(url);
        Uri webpage = Uri.parse(url);
        return new Intent(Intent.ACTION_VIEW, webpage);
    }
}
