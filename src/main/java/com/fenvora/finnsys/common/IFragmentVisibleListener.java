package com.fenvora.finnsys.common;

public interface IFragmentVisibleListener {

    // Called when a back-stack pop brings the fragment to the top again.
    void onFragmentVisible();
}
