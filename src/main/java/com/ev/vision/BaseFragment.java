/*
 * Superclass for the pager pages, adding only the public ready flag.
 */
package com.ev.vision;

import androidx.fragment.app.Fragment;

/**
 * Base of the pager pages. ready is set by a page once its content is shown.
 */
public class BaseFragment extends Fragment {

    public boolean ready;
}
