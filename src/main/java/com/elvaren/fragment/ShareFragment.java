/*
 * Base fragment giving subclasses a kept root view, typed access to MainActivity and an empty
 * purchase hook.
 */
package com.elvaren.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.elvaren.activity.MainActivity;

public class ShareFragment extends Fragment {
    protected View view;
    public MainActivity getMain() {
        return (MainActivity)getActivity();
    }

    public void onPurchase() { }
}
