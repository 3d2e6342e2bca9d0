/*
 * Memoizes findViewById results by id, so repeated lookups skip the tree search.
 */
package eu.zalrono.launcher.util;

import android.util.SparseArray;
import android.view.View;

public class ResourceCache
{

    private final SparseArray<View> mCachedViews;

    public ResourceCache()
    {
        mCachedViews = new SparseArray<>();
    }

    public <ViewType extends View> ViewType getViewById(View parent, int id)
    {
        View cachedViewById = mCachedViews.get(id, null);
        // Results are keyed by id alone: a later call with another parent still gets the first
        // parent's view, and a null result is searched again each time.
        if (cachedViewById == null)
        {
            cachedViewById = parent.findViewById(id);
            mCachedViews.put(id, cachedViewById);
        }
        return ((ViewType) cachedViewById);
    }
}
