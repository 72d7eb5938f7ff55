package com.mirero.customer.fragment;

import androidx.fragment.app.Fragment;

/**
 * 基础的Fragment
 */
public class BaseFragment extends Fragment {
}
