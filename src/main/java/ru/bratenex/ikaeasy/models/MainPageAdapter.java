/*
 * Backs a ViewPager with a caller-supplied list of already built views, one page per list entry.
 * instantiateItem attaches the view for a position and returns that same view as the page key,
 * isViewFromObject matches keys by equality, and destroyItem detaches the view again. updatePages
 * swaps the whole list.
 */
package ru.bratenex.ikaeasy.models;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class MainPageAdapter extends PagerAdapter {

	private List<View> mPages;	
	private View mCollection;

	public MainPageAdapter(List<View> pPages) {
		this.mPages = pPages;		
	}

	@Override
	public Object instantiateItem(View pCollection, int pPosition) {
		View lView = mPages.get(pPosition);
		((ViewPager) pCollection).addView(lView, 0);		
		return lView;
	}

	@Override
	public void destroyItem(View pCollection, int pPosition, Object pView) {
		((ViewPager) pCollection).removeView((View) pView);
	}	
	
	@Override
	public void finishUpdate(View pView) {
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View pView, Object pObject) {
		return pView.equals(pObject);
	}

	@Override
	public void restoreState(Parcelable pParcelable, ClassLoader pLoader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View pView) {
	}

	public String getTitle(int pPosition) {
		// The page's tag must be a String or null; a tag of any other type makes this cast throw.
		return (String) mPages.get(pPosition).getTag();
	}

	public void updatePages(List<View> pPages) {
		mPages = pPages;
		notifyDataSetChanged();
	}
	
}
