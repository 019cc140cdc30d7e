/*
 * The start: runs the app as its host would, under Robolectric. It starts the stand-in server,
 * saves the session that login would have saved, opens each launcher activity and prints what it
 * then shows. A run, not a test: it asserts nothing, and `mvn test` doesn't run it.
 */
package com.fenvora.finnsys.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public final StubSession stub = new StubSession(Integer.getInteger("stub.port", 0));

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + stub.server().rootUrl());
        print(Robolectric.buildActivity(ProfileActivity.class).setup().get());
        CreateClientActivity createClient = Robolectric.buildActivity(CreateClientActivity.class).setup().get();
        StubSession.waitUntil(() -> createClient.findViewById(R.id.page_container).isShown() || createClient.isFinishing());
        print(createClient);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), null);
    }

    private static void print(View view, CharSequence hint) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextInputLayout) {
            hint = ((TextInputLayout) view).getHint();
        }
        if (view instanceof EditText) {
            CharSequence label = ((EditText) view).getHint() != null ? ((EditText) view).getHint() : hint;
            System.out.println("  [" + label + "] " + ((EditText) view).getText() + (view.isEnabled() ? "" : " (locked)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean selected = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
            System.out.println("  " + ((TextView) view).getText() + (selected ? " (selected)" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), hint);
            }
        }
    }
}
