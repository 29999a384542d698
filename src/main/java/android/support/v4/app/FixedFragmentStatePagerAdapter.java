/*
 * Keeps one Fragment per pager position in mFragments and batches every add and remove of an
 * update into one FragmentTransaction. That transaction opens on the first instantiateItem or
 * destroyItem and is committed at once in finishUpdate. setPrimaryItem moves the menu and
 * user-visible flags to the page the pager centres on. saveState stores each added fragment
 * through the FragmentManager under "f" plus its index. restoreState rebuilds mFragments from
 * those keys, so instantiateItem hands back the restored fragments instead of calling getItem.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A PagerAdapter that holds one Fragment per page, adding and removing them in a transaction per
 * update. Pages are forgotten by identity rather than by position, so getItemPosition returning
 * POSITION_NONE after notifyDataSetChanged (every page destroyed and made again) is safe.
 */
public abstract class FixedFragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	/**
	 * The transaction for the current update; it is null between finishUpdate and the next add or
	 * remove.
	 */
	private FragmentTransaction mCurTransaction;
	/**
	 * Indexed by position, where a null slot means no live fragment at that position; the list
	 * grows on demand and only restoreState clears it.
	 */
	private final ArrayList<Fragment> mFragments = new ArrayList<>();
	/**
	 * The fragment whose menu and user-visible hint are on; null when there is none or after it
	 * was destroyed.
	 */
	private Fragment mCurrentPrimaryItem;

	public FixedFragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		if (container.getId() == View.NO_ID) throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A live or restored fragment at this position is returned as is, with no second add.
		if (position < mFragments.size() && mFragments.get(position) != null) return mFragments.get(position);
		Fragment f = getItem(position);
		// New pages start hidden, and setPrimaryItem turns the flags on for the centred one.
		f.setMenuVisibility(false);
		f.setUserVisibleHint(false);
		while (mFragments.size() <= position) mFragments.add(null);
		// The loop above pads the list with nulls up to position: with size 1 and position 3 it
		// adds slots 1, 2 and 3, then slot 3 is set.
		mFragments.set(position, f);
		if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
		// The fragment is added to the pager's own container, which is why startUpdate insists the
		// pager has an id.
		mCurTransaction.add(container.getId(), f);
		return f;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment f = (Fragment) object;
		// The fragment is looked up by identity, not by the position argument, so a page whose
		// position moved after notifyDataSetChanged still clears its own slot; a fragment that is
		// not listed is only removed.
		int i = mFragments.indexOf(f);
		if (i >= 0) mFragments.set(i, null);
		// Forgets a destroyed primary so that setPrimaryItem later does not touch it.
		if (f == mCurrentPrimaryItem) mCurrentPrimaryItem = null;
		if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
		mCurTransaction.remove(f);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment f = (Fragment) object;
		// When the same page is set again, no flags change.
		if (f == mCurrentPrimaryItem) return;
		if (mCurrentPrimaryItem != null) {
			mCurrentPrimaryItem.setMenuVisibility(false);
			mCurrentPrimaryItem.setUserVisibleHint(false);
		}
		if (f != null) {
			f.setMenuVisibility(true);
			f.setUserVisibleHint(true);
		}
		mCurrentPrimaryItem = f;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			// The commit runs synchronously, so the fragments' views exist when the pager calls
			// isViewFromObject; allowing state loss keeps a commit made after state was saved from
			// throwing.
			mCurTransaction.commitNowAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/** Keeps the live pages by reference so that a recreated pager reuses the fragments the manager restores. */
	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment f = mFragments.get(i);
			// Only added fragments are stored, each as a reference that the manager resolves again
			// on restore.
			if (f != null && f.isAdded()) mFragmentManager.putFragment(state, "f" + i, f);
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (!(state instanceof Bundle)) return;
		Bundle bundle = (Bundle) state;
		// The class loader is set before the bundle is read, so its contents can be unparceled.
		bundle.setClassLoader(loader);
		mFragments.clear();
		for (String key : bundle.keySet()) {
			// Skips keys that saveState did not write.
			if (!key.startsWith("f")) continue;
			Fragment f = mFragmentManager.getFragment(bundle, key);
			if (f == null) continue;
			// The rest of the key is the index, so "f2" gives 2; the list is then padded with
			// nulls up to that index.
			int i = Integer.parseInt(key.substring(1));
			while (mFragments.size() <= i) mFragments.add(null);
			// Restored pages start with their menus off until setPrimaryItem picks one.
			f.setMenuVisibility(false);
			mFragments.set(i, f);
		}
	}
}
