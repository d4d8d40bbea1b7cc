/*
 * Extends the support-library Fragment without adding any behavior of its own.
 */
package com.zalrenia.mitu.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
