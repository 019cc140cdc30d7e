/*
 * Runs client creation as a stack of step fragments in one container, under a step progress bar.
 * onCreate adds the first step. The back-stack listener and onBackPressed both act on whichever
 * fragment is on top of the container, so a step takes part by implementing the listener
 * interfaces. Steps drive the bar through setStateProgressBar and showHideState.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.fragment.CreateClientInvestorDetailsFragment;
import com.kofigyan.stateprogressbar.StateProgressBar;

/**
 * Hosts the steps of client creation. Each step is added over the one before it on the back stack,
 * so a step that comes back into view is told through onFragmentVisible.
 */
public class CreateClientActivity extends AppCompatActivity {

    private StateProgressBar stateProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_client);
        stateProgressBar = findViewById(R.id.stateProgressBar);
        // Runs after every back-stack change, push or pop, and reaches the fragment that is on top
        // at that moment.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment top = getTopFragment();
            if (top instanceof IFragmentVisibleListener) {
                ((IFragmentVisibleListener) top).onFragmentVisible();
            }
        });
        // On recreation the FragmentManager restores the steps itself, and adding the first step
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, CreateClientInvestorDetailsFragment.newInstance()).commit();
        }
    }

    /**
     * findFragmentById returns the fragment added last to the container, which is the step on
     * screen.
     */
    private Fragment getTopFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void setStateProgressBar(StateProgressBar.StateNumber stateNumber) {
        stateProgressBar.setCurrentStateNumber(stateNumber);
    }

    public void showHideState(boolean show) {
        stateProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        Fragment top = getTopFragment();
        // The top step gets the first say; only when it returns false does the default pop the
        // previous step or finish the activity.
        if (top instanceof IFragmentBackPressedListener && ((IFragmentBackPressedListener) top).backPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
