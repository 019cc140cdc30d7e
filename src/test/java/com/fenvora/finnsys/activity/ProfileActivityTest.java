package com.fenvora.finnsys.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static void save(String key, String value) {
        SessionUtil.saveValueForKey(RuntimeEnvironment.getApplication(), key, value);
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheAdvisorsCardAndTheSavedProfile() {
        save("advisor_name", "Fenvora Advisors");
        save("advisor_email", "desk@fenvora.example");
        save("investorName", "Ravi Kumar Sharma");
        save("investorEmail", "ravi@example.com");
        save("investorDob", "12-Jan-1985");
        save("mobile", "9876543210");
        save("pan", "ABCPS1234K");
        save("kyc_stat", "OK");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        assertEquals("Fenvora Advisors", text(activity, R.id.tvAdvisorName));
        assertEquals("desk@fenvora.example", text(activity, R.id.tvEmail));
        assertEquals("Ravi Kumar Sharma", text(activity, R.id.name_field));
        assertEquals("ravi@example.com", text(activity, R.id.email_field));
        assertEquals("12-Jan-1985", text(activity, R.id.dob_field));
        assertFalse(activity.findViewById(R.id.name_field).isEnabled());
        assertFalse(activity.findViewById(R.id.etMobile).isEnabled());
        assertFalse(activity.findViewById(R.id.etPan).isEnabled());
        assertTrue(activity.findViewById(R.id.email_field).isEnabled());

        // A mobile that isn't 10 digits, and a KYC status that isn't settled, stay editable.
        save("mobile", "98765");
        save("kyc_stat", "REJECTED");
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(((EditText) activity.findViewById(R.id.etMobile)).isEnabled());
        assertTrue(activity.findViewById(R.id.etPan).isEnabled());
    }
}
