package com.sytalix.circularviewpager.library;

import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Adapts an inputted list of Items into Fragments that are then displayed by a CircularViewPager
 *
 * @param <Item> Arbitrary type of data class (Image urls, text describing a page, etc) that will be used to provide the data to each Fragment
 *               that is displayed by the view pager. To customise the data, extend this class and return a Fragment with the relevant data for each Item.
 *               By doing this you can customise the Fragment as required
 */
public abstract class BaseCircularViewPagerAdapter<Item> extends FixedFragmentStatePagerAdapter {

    private List<Item> mItems;

    public BaseCircularViewPagerAdapter(final FragmentManager fragmentManager, final List<Item> items) {
        super(fragmentManager);

        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions come from getCount, so with 0 or 1 items only the last branch is reached.
        final int itemsSize = mItems.size();

        if (position == 0) {
            // The leading fake page shows the last item, so swiping back from the first item wraps
            // around.
            return getFragmentForItem(mItems.get(itemsSize - 1));
        } else if (position == itemsSize + 1) {
            /*
             *  As we are appending another item to the start and end of the list,
             * once we reach the very end of the list we have reached the 'fake' item we've appended to the start of the list
             */
            return getFragmentForItem(mItems.get(0));
        } else {
            return getFragmentForItem(mItems.get(position - 1));
        }
    }

    /**
     * @param item Arbitrary object that will be used to create the relevant Fragment
     * @return The Fragment that will be displayed by the view pager after retrieving the relevant data from (e.g. a List of images)
     */
    protected abstract Fragment getFragmentForItem(Item item);

    @Override
    public int getCount() {
        final int itemsSize = mItems.size();

        // Two fake pages are added only when there are at least two items; one item, e.g. size 1
        // gives a count of 1, stays a single page with no wrap. Size 3 gives a count of 5.
        return itemsSize > 1 ? itemsSize + 2 : itemsSize;
    }

    /**
     * @return How many items/fragments originally exist (not including potential extras used for the circular effect to work)
     */
    public int getCountWithoutFakePages() {
        return mItems.size();
    }

    public void setItems(final List<Item> items) {
            // The list is used as given, not copied, so later changes to it need another
            // notifyDataSetChanged.
            mItems = items;
            notifyDataSetChanged();
    }
}
