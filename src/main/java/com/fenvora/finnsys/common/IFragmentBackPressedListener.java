package com.fenvora.finnsys.common;

public interface IFragmentBackPressedListener {

    // True when the fragment handled the back press itself.
    boolean backPressed();
}
