/*
 * Stand-in written for this project: support-v13 is not served by any registry here. It holds
 * only what the app's code uses (a pager adapter over android.app.FragmentManager whose pages come
 * from getItem), written from the app's callers and the PagerAdapter contract.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Each page is a fragment from {@link #getItem}, added to the pager's container. A page that
 * leaves the pager's window is removed and only its saved state is kept, so that it comes back
 * as it was. A page whose {@link #getItemPosition} answers POSITION_NONE is removed on
 * notifyDataSetChanged and getItem is asked again for that position.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mTransaction;
    /** Live page fragments by position (null where a page is not instantiated). */
    private final ArrayList<Fragment> mPages = new ArrayList<>();
    /** Saved state of removed pages by position, with the class it belongs to. */
    private final ArrayList<Fragment.SavedState> mStates = new ArrayList<>();
    private final ArrayList<String> mStateClasses = new ArrayList<>();
    private Fragment mPrimary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** The fragment for the page at this position. */
    public abstract Fragment getItem(int position);

    private static <T> void ensureSize(ArrayList<T> list, int size) {
        while (list.size() < size) list.add(null);
    }

    private FragmentTransaction transaction() {
        if (mTransaction == null) mTransaction = mFragmentManager.beginTransaction();
        return mTransaction;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("The pager needs an id to host fragment pages");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < mPages.size() && mPages.get(position) != null) {
            return mPages.get(position);
        }
        Fragment fragment = getItem(position);
        // The support library hands any saved state for this position to the new fragment; here
        // the state is used only when the fragment has the class it was saved from and is not yet
        // added.
        if (position < mStates.size() && mStates.get(position) != null
                && fragment.getClass().getName().equals(mStateClasses.get(position))
                && !fragment.isAdded()) {
            fragment.setInitialSavedState(mStates.get(position));
        }
        ensureSize(mPages, position + 1);
        mPages.set(position, fragment);
        // The support library turns off the menu and the visibility hint on every new page, while
        // here the current primary page keeps them.
        if (fragment != mPrimary) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        ensureSize(mStates, position + 1);
        ensureSize(mStateClasses, position + 1);
        mStates.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        mStateClasses.set(position, fragment.getClass().getName());
        if (position < mPages.size()) mPages.set(position, null);
        transaction().remove(fragment);
        if (fragment == mPrimary) mPrimary = null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == mPrimary) return;
        if (mPrimary != null) {
            mPrimary.setMenuVisibility(false);
            mPrimary.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        mPrimary = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            // The pager matches views to pages right after this, so the views must exist now.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // The support library returns null when there is neither saved state nor an added page;
        // this stub always returns a Bundle, with each state, its class and each page under its
        // own position-numbered key.
        Bundle state = new Bundle();
        for (int i = 0; i < mStates.size(); i++) {
            if (mStates.get(i) != null) {
                state.putParcelable("state" + i, mStates.get(i));
                state.putString("class" + i, mStateClasses.get(i));
            }
        }
        for (int i = 0; i < mPages.size(); i++) {
            Fragment page = mPages.get(i);
            if (page != null && page.isAdded()) {
                mFragmentManager.putFragment(state, "page" + i, page);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable saved, ClassLoader loader) {
        if (saved == null) return;
        Bundle state = (Bundle) saved;
        state.setClassLoader(loader);
        mStates.clear();
        mStateClasses.clear();
        mPages.clear();
        for (String key : state.keySet()) {
            if (key.startsWith("state")) {
                int i = Integer.parseInt(key.substring(5));
                ensureSize(mStates, i + 1);
                ensureSize(mStateClasses, i + 1);
                mStates.set(i, (Fragment.SavedState) state.getParcelable(key));
                mStateClasses.set(i, state.getString("class" + i));
            } else if (key.startsWith("page")) {
                int i = Integer.parseInt(key.substring(4));
                // The fragment manager re-created these pages; use them instead of new ones.
                Fragment page = mFragmentManager.getFragment(state, key);
                if (page != null) {
                    ensureSize(mPages, i + 1);
                    page.setMenuVisibility(false);
                    mPages.set(i, page);
                }
            }
        }
    }
}
