/*
 * Lets nested support fragments start activities for result and still receive the result. A child
 * forwards its request to its parent crystal Fragment. The parent records the child and its
 * original code under a fresh random code and starts the activity with that code. When the result
 * comes back to the parent, onActivityResult looks up the random code and hands the result to the
 * child with its original code. Requests pass up through each level, so deep nesting keeps one
 * entry per level.
 */
package crystal.base;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import java.util.Random;

public class Fragment extends android.support.v4.app.Fragment{
	/**
	 * Pending child requests, keyed by the random code sent to the system. An entry is removed as
	 * soon as its result arrives.
	 */
	private SparseArray<FragmentEntry> Fragments = new SparseArray<Fragment.FragmentEntry>();
	private Random generator = new Random();
	public void startActivityForResult(Intent intent, int requestCode)
	{
		// Only a parent of this class can route results back, so any other parent, or none, sends
		// the request straight to the support library.
		if(getParentFragment() != null && getParentFragment() instanceof Fragment)
			((Fragment)getParentFragment()).startActivityForResultChild(this, intent, requestCode);
		else
			super.startActivityForResult(intent, requestCode);
	}
	protected void startActivityForResultChild(Fragment fragment, Intent intent, int requestCode)
	{
		FragmentEntry fragmentEntry = new FragmentEntry(fragment, requestCode, generateRandomCode());
		Fragments.append(fragmentEntry.getRandomCode(), fragmentEntry);
		// Calls this class's own startActivityForResult, which may forward again to a grandparent.
		startActivityForResult(intent, fragmentEntry.getRandomCode());;
	}
 	private int generateRandomCode()
 	{
 		// Returns 0 to 65534, which keeps the code within the 16 bits the support library allows
 		// for fragment request codes.
 		return generator.nextInt(0x0000ffff);
 	}
 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(Fragments.indexOfKey(requestCode) >= 0)
		{
			FragmentEntry fragmentEntry = Fragments.get(requestCode);
			// A child that is being removed gets no callback. Its entry is dropped and the result
			// falls through to this fragment's own handling.
			if(fragmentEntry != null && !fragmentEntry.getFragment().isRemoving())
			{
				Fragments.remove(requestCode);
				 fragmentEntry.getFragment().onActivityResult(fragmentEntry.getRequestCode(), resultCode, data);
 				return;
			}
			else
			{
				Fragments.remove(requestCode);				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	class FragmentEntry
	{
		public FragmentEntry(Fragment fragment, int requestCode, int randomCode) {
			this.fragment = fragment;
			this.requestCode = requestCode;
			this.randomCode = randomCode;
		}
		private Fragment fragment;
		private int requestCode;
		private int randomCode;
		public Fragment getFragment()
		{
			return fragment;
		}
		public int getRequestCode()
		{
			return requestCode;
		}
		public int getRandomCode()
		{
			return randomCode;
		}
	}
	public void showFragment(int resourceId, android.support.v4.app.Fragment fragment, String tag)
	{
		FragmentTransaction transactions = getChildFragmentManager().beginTransaction();
		transactions.replace(resourceId, fragment, tag);
		transactions.commit();
	}
}
