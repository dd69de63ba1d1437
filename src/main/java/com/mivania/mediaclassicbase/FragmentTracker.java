/*
 * Tracks the fragments shown in one container of an Activity as a stack, so the newest can be
 * removed with the same animators it was added with. addFragment commits an add transaction and
 * then records the fragment together with its animator ids. removeFragment pops the top record and
 * commits a remove transaction using the stored ids. Transactions are not placed on the
 * FragmentManager back stack; this list alone gives the order.
 */
package com.mivania.mediaclassicbase;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

import java.util.ArrayList;

class FragmentTracker {
    private static class FragmentInfo {
        public Fragment m_fragment;
        public int m_enter_animator_res;
        public int m_exit_animator_res;

        public FragmentInfo(Fragment frag, int enter_animator_res, int exit_animator_res) {
            m_fragment = frag;
            m_enter_animator_res = enter_animator_res;
            m_exit_animator_res = exit_animator_res;
        }
    }

    private Activity m_activity;
    private int m_container_res;
    private ArrayList<FragmentInfo> m_fragmentStack = new ArrayList<FragmentInfo>();

    public FragmentTracker(Activity activity, int container_res) {
        m_activity = activity;
        m_container_res = container_res;
    }

    public boolean addFragment(Fragment frag, int enter_animator_res, int exit_animator_res) {

        FragmentTransaction ft = m_activity.getFragmentManager().beginTransaction();
        // The same pair of animators serves as the enter/exit and the pop-enter/pop-exit
        // animations.
        ft.setCustomAnimations(enter_animator_res, exit_animator_res,
                enter_animator_res, exit_animator_res);
        ft.add(this.m_container_res, frag, Common.getInstance().getUniqueTag());
        ft.commit();

        // Returns push's result, after the add transaction has already been committed.
        return push(frag, enter_animator_res, exit_animator_res);
    }

    public boolean addFragment(Fragment frag) {
        int enter_animator_res;
        int exit_animator_res;
        // Chosen by stack depth at the time of the call: the first fragment fades in, and later
        // ones use the app's own fragment animators.
        if (this.count() > 0) {
            enter_animator_res = R.animator.fragment_enter;
            exit_animator_res = R.animator.fragment_exit;

        } else {
            enter_animator_res = android.R.animator.fade_in;
            exit_animator_res = android.R.animator.fade_out;
        }

        return addFragment(frag, enter_animator_res, exit_animator_res);
    }

    public Fragment removeFragment() {

        // An empty stack logs a warning and returns null without starting a transaction.
        if (count() == 0) {
            Common.Debug.w("remove fragment on empty stack!");
            return null;
        }

        // Popped before the transaction, so the remove uses the animators recorded when this
        // fragment was added.
        FragmentInfo frag_info = pop();

        FragmentTransaction ft = m_activity.getFragmentManager().beginTransaction();
        ft.setCustomAnimations(frag_info.m_enter_animator_res, frag_info.m_exit_animator_res,
                frag_info.m_enter_animator_res, frag_info.m_exit_animator_res);
        ft.remove(frag_info.m_fragment);
        ft.commit();

        return frag_info.m_fragment;
    }

    /**
     * Removes from the top down, each fragment in its own committed transaction.
     */
    public void clearFragments() {
        while (this.count() > 0)
            this.removeFragment();
    }

    public boolean isTopFragment(Fragment frag) {
        if (count() == 0)
            return false;

        FragmentInfo f = last();
        if (f == null)
            return false;

        // Compares by reference against the most recently pushed fragment.
        return (f.m_fragment == frag);
    }

    private boolean push(Fragment frag, int enter_animator_res, int exit_animator_res) {

        int pos = this.m_fragmentStack.indexOf(frag);
        if (pos >= 0) {
            Common.Debug.w("this fragment already pushed");
        } else {
            m_fragmentStack.add(new FragmentInfo(frag, enter_animator_res, exit_animator_res));
        }

        return pos < 0;
    }

    private FragmentInfo pop() {
        FragmentInfo f = last();
        if (f != null) {
            m_fragmentStack.remove(f);
        }

        return f;
    }

    /**
     * Returns null on an empty stack; otherwise the most recently pushed entry.
     */
    private FragmentInfo last() {
        return this.m_fragmentStack.isEmpty() ? null : this.m_fragmentStack.get(this.m_fragmentStack.size() - 1);
    }

    public int count() {
        return this.m_fragmentStack.size();
    }
}
